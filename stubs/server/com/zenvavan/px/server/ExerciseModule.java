// Stand-in for the px backend server: exercises and answers (mobile/exercis).
package com.zenvavan.px.server;

public class ExerciseModule {

	static void register(StandInServer s) {
	}
}

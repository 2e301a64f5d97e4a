// Stand-in for the px backend server: one API path of the stand-in (a returned Map is sent as JSON, a String or byte[] as is).
package com.zenvavan.px.server;

public interface Endpoint {
	Object call(Call c) throws Exception;
}

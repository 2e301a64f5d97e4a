/*
 * Single-method contract for an object that carries out one handling step.
 */
package com.zenvavan.px.http;

public interface Proxy {

    /**
     * 处理方法
     */
    void handle();

}

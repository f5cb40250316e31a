/*
 * Callback that gets a result string together with the jsonPostParams it belongs to.
 */
package com.dornemex.glwiz.com;

public interface onPostSuccess {
    void onPostSuccess(String strResult, jsonPostParams oParams);
}

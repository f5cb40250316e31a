/*
 * Callbacks a listener implements to hear of background audio start, stop, pause, resume and
 * errors.
 */
package com.dornemex.glwiz.com;

public interface BackgroundServiceCallbacks{
	public void onStartAudioBackground();
	public void onStopAudioBackground();
	
	public void onPauseBackground();
	public void onResumeBackground();
	public void onErrorPlayBackground();
}

/*
 * Abstract Activity base that declares the hooks for a Unity player screen: message passing, web
 * view display and requests, cookies, input, transparency, and pausing or resuming sound and Unity
 * itself. Here the lifecycle overrides only call super. The remaining hooks have empty bodies or
 * return fixed defaults (false, null, or the given string unchanged), so subclasses that override
 * them supply all the real behavior.
 */
package jp.pelleria.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class Crz7UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void changeNextViewController() {
	}

	public void unityLog(String msg) {
	}

	protected void setUnityViewFront(boolean frontFlag) {
	}

	public void sendMsgToUnity(String method, String parameter) {
	}

	public void sendMsgToUnityWebView(String methodParameter) {
	}

	public void onFailed(){
	}

	public void setCookieString(String url, String cookie) {
	}

	public void sendCookieInfo() {
	}

	public void enableUnityInput(boolean inputFlag) {
	}

	public void enableUnityTransparent(boolean isTransparent) {
	}

	public void displayWebView(final boolean isDisplay) {
	}

	public void loadRequestWebView(final String url,final boolean isUse) {
	}

	public void asyncGetRequestFromUnity(final String requestPath, final HashMap<String, String> params,
			final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener) {
	}

	
	public void syncNativeSettingToUnity()
	{
	}
		
	public void receiveFromUnity(String resultCode, String parameter){
	}
		
	/**
	 * Returns false at this level.
	 */
	protected boolean isUnityEnable() {
		return false;
	}


	public void setUnityDisplay(boolean isDisp) {
	}
	
	/**
	 * Returns null here, so callers must handle the case where there is no Unity view.
	 */
	protected View getUnityView()
	{
		return null;
	}
	
	/**
	 * Returns false here, so no instance counts as the active activity unless a subclass overrides
	 * this.
	 */
	protected boolean isCurrentActiveActivity()
	{
		return false;
	}
	
	public void pauseSE(){
	}
	
	public void resumeSE() {
	}
	
	public void pauseBGM(){
	}
	
	public void resumeBGM() {
	}

	public void pauseCV(){
	}
	
	public void resumeCV() {
	}
	
	public void pauseCVEX(){
	}
	
	public void resumeCVEX() {
	}
	
	public void pauseUnity(){
	}
	
	public void resumeUnity() {
	}

	public void playSound(String filename){
	}
	
	public void HiddenEnableUnityInputButton(){
	}

	public void fadeInEnd() {
	}

	public void clearCache() {
	}

	protected void createUnityInputEnableButton() {
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	protected void onNewIntent(Intent intent) {
	}

	@Override
	public void onTrimMemory(int level) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	/**
	 * Returns its argument unchanged; for example, "-a" stays "-a".
	 */
	protected String updateUnityCommandLineArguments(String str) {
		return str;
	}

	private void clearCacheFolder(final File dir) {
	}
}

/*
 * Posts the caller's parameters to an update server and expects JSON with message, url, version
 * and update fields. If update is true, checkUpdate asks the user, downloads the file at url
 * behind a progress dialog, saves it as temp.apk and opens the package installer. isNeedUpdate
 * only reports the answer through needUpdate or onContinue. Both methods report decode errors,
 * non-200 status, malformed JSON and network failures through onCancel. The static pBar is shared
 * between the confirm handler and the download callbacks.
 */
package com.telrira.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Updater {

	// the system property update.url points the app at another update server
	private static String URL_BASE = System.getProperty("update.url", "http://update.example");
	/**
	 * Set when the user confirms an update, then updated and dismissed by the download callbacks.
	 */
	static ProgressDialog pBar;
	
	public static void checkUpdate(RequestParams params, final String versionName, final Context context, final UpdateInterface callback) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL_BASE,params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Log.e("HTTP",""+statusCode);
				String returnString;
				try {
					returnString = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					callback.onCancel();
					return;
				}
				// Only a 200 status is parsed; any other status that reaches onSuccess is reported
				// as onCancel.
				if (statusCode == 200) {
					Log.e("",returnString);
					
					JSONTokener jsonParser = new JSONTokener(returnString);
					JSONObject returnObj = new JSONObject();
					String message;
					String url;
					String version;
					Boolean needUpdate;
					try {
						// A missing key or a wrong type for any of the four fields throws
						// JSONException, which leads to onCancel before any dialog appears.
						// version is only logged.
						returnObj = new JSONObject(jsonParser);
						message = returnObj.getString("message");
						url = returnObj.getString("url");
						version = returnObj.getString("version");
						needUpdate = returnObj.getBoolean("update");
					} catch (JSONException e1) {
						Log.e("E","exception!");
						e1.printStackTrace();
						callback.onCancel();
						return;
					}
					
					final String url2 = url;
					final String message2 = message;
					
					Log.e("version",version);
					
					if (needUpdate) {
						Log.e("","需要更新");
						// The dialog is not cancelable, so the user must choose. The positive
						// button starts the download and the negative button reports onCancel.
						AlertDialog alertDialog = new AlertDialog.Builder(context)
						.setTitle("更新提示")
						.setMessage("发现新版本，是否要更新")
						.setCancelable(false)
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The progress dialog is created before the request so that
								// onProgress and both download outcomes can use pBar.
								pBar = new ProgressDialog(context);
								pBar.setTitle("软件更新");
								pBar.setCancelable(false);
								pBar.setMessage(message2);		
								pBar.show();
								AsyncHttpClient client2 = new AsyncHttpClient();
								client2.get(url2, new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode,
											Header[] headers, byte[] responseBody) {
										Log.e("--","下载完毕");
										
										FileService service = new FileService(context);
										try {
											// The whole download arrives as one byte array and is
											// written under the name temp.apk. The next line
											// rebuilds the path from getFilesDir() and the same
											// name.
											service.save("temp.apk", responseBody);
											String apkFileString = context.getFilesDir().getAbsolutePath()+"/temp.apk";
											Log.e("","文件保存到"+apkFileString);
											
											pBar.dismiss();  
							                Intent intent = new Intent(  
							                        Intent.ACTION_VIEW);  
							                intent.setDataAndType(Uri.fromFile(new File(  
							                		apkFileString)),  
							                        "application/vnd.android.package-archive");  
							                // Opens the archive with ACTION_VIEW and the
							                // package-archive MIME type. onSuccess fires once the
							                // installer is launched, not after the install
							                // finishes. An exception while saving or launching
							                // reports onFail instead.
							                context.startActivity(intent);  
							                callback.onSuccess();
										} catch (Exception e) {
											callback.onFail();
											e.printStackTrace();
										}
									}
									
									@Override
									public void onFailure(int statusCode,
											Header[] headers, byte[] responseBody,
											Throwable error) {
										// On download failure the progress dialog closes, and
										// onFail is reported only after the user dismisses the
										// error dialog.
										pBar.dismiss();
										AlertDialog alertDialog = new AlertDialog.Builder(context)
										.setTitle("错误")
										.setMessage("升级失败")
										.setCancelable(false)
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												callback.onFail();
											}
											})
											.create();
										alertDialog.show();
									}
									
									@Override
									public void onProgress(int load, int max) {
										// Converting to double avoids integer division. For
										// example, a load of 512 and a max of 2048 give 0.25,
										// which formats as "25%" with no fraction digits.
										double loadD = load;
										double maxD = max;
										NumberFormat nt = NumberFormat.getPercentInstance();  
										nt.setMinimumFractionDigits(0);
										String percent = nt.format(loadD/maxD);
										Log.e("DOWNLOAD",percent);
										// The percentage is appended to the server's message text
										// on each progress event.
										pBar.setMessage(message2+percent);
									}
									
								});
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								callback.onCancel();
							}
						}).create();
						alertDialog.show();
					} else {
						// When update is false, no dialog is shown and the caller simply
						// continues.
						callback.onContinue();
					}
				} else {
					callback.onCancel();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.e("HTTP",""+statusCode);
				// Network or HTTP-level failures are reported as onCancel, not onFail.
				callback.onCancel();
			}
			
		});
		
	}
	
	/**
	 * Sends the same request and runs the same validation as checkUpdate, but leaves any prompt or
	 * download to the caller.
	 */
	public static void isNeedUpdate(RequestParams params, final String versionName, final Context context, final UpdateInterface callback) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(URL_BASE,params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Log.e("HTTP",""+statusCode);
				String returnString;
				try {
					returnString = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					callback.onCancel();
					return;
				}
				if (statusCode == 200) {
					Log.e("",returnString);
					
					JSONTokener jsonParser = new JSONTokener(returnString);
					JSONObject returnObj = new JSONObject();
					String version;
					Boolean needUpdate;
					try {
						returnObj = new JSONObject(jsonParser);
						// message and url are read only so that a reply missing either one fails
						// with onCancel, as in checkUpdate.
						returnObj.getString("message");
						returnObj.getString("url");
						version = returnObj.getString("version");
						needUpdate = returnObj.getBoolean("update");
					} catch (JSONException e1) {
						Log.e("E","exception!");
						e1.printStackTrace();
						callback.onCancel();
						return;
					}
					
					Log.e("version",version);
					
					if (needUpdate) {
						Log.e("","需要更新");
						callback.needUpdate();
					} else {
						callback.onContinue();
					}
				} else {
					callback.onCancel();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.e("HTTP",""+statusCode);
				callback.onCancel();
			}
			
		});
		
	}

}

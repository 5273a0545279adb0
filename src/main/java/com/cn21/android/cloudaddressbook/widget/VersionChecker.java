/*
 * Checks a server for a newer app version, offers it in a dialog, downloads the package file and
 * opens the system installer for it. check() starts a background task whose getServerInfo() posts
 * message codes to mHandler. The handler closes the checking spinner and shows the matching dialog
 * on its own thread. Accepting an update calls startDownload(), whose worker thread writes the
 * file under savePath and posts start, progress, end, cancel or error codes back to that handler.
 * The fields mAPKUrl, mProgress, mDownloadCanceled and mDownloadDialog carry state between the
 * worker thread and the handler.
 */
package com.cn21.android.cloudaddressbook.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.business.VersionMananger;
import com.cn21.android.cloudaddressbook.utils.HttpUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class VersionChecker {

	private static final String TAG = VersionChecker.class.getSimpleName();
	/**
	 * Codes 0 to 3 choose the result dialog after a check; codes 1001 to 1005 report download
	 * events. All of them are dispatched in mHandler.handleMessage.
	 */
	private final static int OP_SHOW_NO_UPDATE_DIALOG = 0;
	private final static int OP_SHOW_COMMON_DIALOG = 1;
	private final static int OP_SHOW_MUST_DIALOG = 2;
	private final static int OP_SHOW_ERROR_DIALOG = 3;
	private final static int OP_DOWNLOAD_ERROR=1001;
	private final static int OP_DOWNLOAD_START = 1002;
	private final static int OP_DOWNLOAD_IN_PROGRESS = 1003;
	private final static int OP_DOWNLOAD_END = 1004;	
	private final static int OP_DOWNLOAD_CANCEL = 1005;
	
	/**
	 * Directory the package is written into; mkdir() in the worker creates only this last path
	 * level.
	 */
	private static final String savePath = "/sdcard/updatedemo/";

	/**
	 * Static, so the URL stored by getServerInfo() is shared by every instance and read later by
	 * the download thread.
	 */
	private static String mAPKUrl = "";
	private String mApkName = "NetAssistant.apk";
	
	private Context mCtx;
	private ProgressDialog mProgressDialog;

	/**
	 * Built on OP_DOWNLOAD_START; progress, cancel and end handling all dereference it, so those
	 * messages must follow a start message.
	 */
	private Dialog mDownloadDialog;
	//当前进度
	private int mProgress = -1;
	//是否取消下载
	private boolean mDownloadCanceled = false;
	// 对话框是否显示取消按钮
	private boolean mDownloadCancelable = false;
	
	/**
	 * The mHandler initializer runs during construction and binds to the constructing thread's
	 * Looper, so build this on a thread that has one, normally the UI thread.
	 */
	public VersionChecker(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Each call starts a new task; results arrive later through mHandler, not as a return value.
	 */
	public void check() {
		new CheckVersionTask().execute();
	}

	/**
	 * Asks for this app's package info and discards it; a NameNotFoundException is ignored.
	 */
	public void getLocalInfo() {
		try {
			PackageManager pm = mCtx.getPackageManager();
			pm.getPackageInfo(mCtx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	/**
	 * Runs on the AsyncTask worker thread, so it never touches views and reports only by posting
	 * handler codes.
	 */
	public void getServerInfo() {
		ConnectivityManager mConnMgr = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (HttpUtil.isNetWorkConnected(mCtx)) {
			NetworkInfo info = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (info != null && info.isConnected() && info.getExtraInfo() != null
					&& info.getExtraInfo().contains("cmwap")) {
				// 根据自己的需求决定是否允许在cmwap网络下升级新版本安装包
			}
			try {
				// "0" means no newer version, any other non-empty string is taken as the download
				// URL, and an empty string means the lookup failed.
				String Apk = VersionMananger.getUpdata(mCtx);
				// 如果一直没有比当前版本高的，就弹出提示窗口

				if (Apk.equals("0")) {
					SharedPreferences settings = mCtx.getSharedPreferences(
							"CLOUD_CONTACT", Context.MODE_PRIVATE);
					// The same "versionCheckerDialog" flag (default true) gates the spinner in
					// onPreExecute, so with it off a check finding no update shows nothing.
					boolean versionCheckerDialog = settings.getBoolean("versionCheckerDialog", true);
					if (versionCheckerDialog) {
						mHandler.sendEmptyMessage(OP_SHOW_NO_UPDATE_DIALOG);
					}
				} else if (Apk.length() > 0) {
					// Stored before the message is sent, so the URL is in place before the user
					// can press the update button.
					mAPKUrl = Apk;
					mHandler.sendEmptyMessage(OP_SHOW_COMMON_DIALOG);
				} else if (mProgressDialog != null) {
					// 服务器无法连接时，用户发起的检查提示失败
					mHandler.sendEmptyMessage(OP_SHOW_ERROR_DIALOG);
				}
			} catch (Exception e) {
				Log.d(TAG, "getServerInfo()", e);
				// A failed lookup shows the error dialog only when a spinner was created, i.e.
				// when the flag was on.
				if (mProgressDialog != null) {
					mHandler.sendEmptyMessage(OP_SHOW_ERROR_DIALOG);
				}
			}
		} else {
			// With no network the error dialog is shown regardless of the flag.
			Message msg = mHandler.obtainMessage();
			msg.what = OP_SHOW_ERROR_DIALOG;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * onPreExecute runs on the UI thread before doInBackground, so mProgressDialog is assigned
	 * before getServerInfo() tests it.
	 */
	private class CheckVersionTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			SharedPreferences settings = mCtx.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
			boolean versionCheckerDialog = settings.getBoolean("versionCheckerDialog", true);
			if (versionCheckerDialog) {
				// Indeterminate and cancelable by the user; the handler dismisses it on the first
				// message it receives.
				mProgressDialog = ProgressDialog.show(mCtx, "",
						mCtx.getString(R.string.version_1), true,
						true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				getLocalInfo();
				getServerInfo();
			}
			return null;
		}
	}

	/**
	 * Any exception from show() is dropped, so the check ends without a dialog.
	 */
	public void showErrorDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(mCtx);
		builder.setTitle(mCtx.getString(R.string.version_2))
				.setMessage(mCtx.getString(R.string.version_9))
				.setPositiveButton(R.string.back,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		try {
			builder.create().show();
		} catch (Exception e) {
			// ignore
		}
	}

	public void showNoUpdateDialog() {
		
		CustomDialog.Builder builder = new CustomDialog.Builder(
				mCtx);
		builder.setTitle(mCtx.getString(R.string.version_2)).setMessage(
				mCtx.getString(R.string.version_3))
				.setPositiveButton(mCtx.getString(R.string.back),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

		try {
			builder.create().show();
		} catch (Exception e) {}
	}

	public void showCommonUpdateDialog() {
		
		// Read later by OP_DOWNLOAD_START, so the download dialog started from this optional
		// update gets a cancel button.
		mDownloadCancelable = true;
		
		CustomDialog.Builder builder = new CustomDialog.Builder(mCtx);
		builder.setTitle(mCtx.getString(R.string.version_2))
				.setMessage(mCtx.getString(R.string.version_4))
				.setPositiveButton(mCtx.getString(R.string.dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// 立即更新
								startDownload();
							}
						}).setNegativeButton(mCtx.getString(R.string.dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
		try {
			builder.create().show();
		} catch (Exception e) {}

	}

	public void showMustUpdateDialog() {

		// The forced-update path passes false, so its download dialog has no cancel button.
		mDownloadCancelable = false;
		
		CustomDialog.Builder builder = new CustomDialog.Builder(mCtx);
		// 必须更新
		builder.setTitle(mCtx.getString(R.string.version_2))
				.setMessage(mCtx.getString(R.string.version_5))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 开始更新
						startDownload();
					}
				});

		builder.create().setCancelable(true);
		try {
			builder.create().show();
		} catch (Exception e) {
		}
		
	}

	/**
	 * The cancel button closes the dialog and posts OP_DOWNLOAD_CANCEL, which sets
	 * mDownloadCanceled so the worker loop stops before its next read.
	 */
	public void showDownloadDialog(boolean cancelable) {
		
		VersionDownloadDialog.Builder builder = new VersionDownloadDialog.Builder(mCtx);
		builder.setTitle(mCtx.getString(R.string.version_8));
		if (cancelable) {
			builder.setNegativeButton("取消下载", new DialogInterface.OnClickListener() {
				
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                mDownloadDialog.cancel();
	                Message msg = mHandler.obtainMessage();
	    			msg.what = OP_DOWNLOAD_CANCEL;
	    			mHandler.sendMessage(msg);
	            }
	        });
		}
		
		mDownloadDialog = builder.create();
		// Back-key cancel only closes the dialog; it does not post OP_DOWNLOAD_CANCEL, so the
		// download keeps running.
		mDownloadDialog.setCancelable(true);
		try {
			mDownloadDialog.show();
        } catch (Exception e) {
	    }
	}
	
	
	/**
	 * Replaces "#" in the string resource with the percent, e.g. mProgress 42 yields the text with
	 * "42", and sets the bar to 42; the layout must contain R.id.message and R.id.progress.
	 */
	private void updateProgress() {
		String text = mCtx.getString(R.string.version_6);
		text = text.replace("#", mProgress+"");
		TextView tv = (TextView)mDownloadDialog.findViewById(R.id.message);
		tv.setText(text);
		ProgressBar progressBar = (ProgressBar)mDownloadDialog.findViewById(R.id.progress); 
		progressBar.setProgress(mProgress);
	}
	
	/**
	 * Accepts the file only if its package name equals this app's and its signature array equals
	 * the installed one element by element; a parse failure or any exception gives false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = mCtx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !mCtx.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(mCtx.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			Log.d(TAG, "isSignedLikeThisApp()", e);
			return false;
		}
	}
	
	private void startDownload() {
		// Reset before the start message, so the first progress shown is 0 rather than the initial
		// -1.
		mProgress = 0;
		Message msg = mHandler.obtainMessage();
		msg.what = OP_DOWNLOAD_START;
		mHandler.sendMessage(msg);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					URL url = new URL(mAPKUrl);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.connect();
					// getContentLength() returns -1 when the server sends no length; the progress
					// formula below handles that case.
					int lenghtOfFile = conn.getContentLength();
					
                    File file = new File(savePath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // Data is read through a second stream from url.openStream(), not from conn.
                    InputStream is = new BufferedInputStream(url.openStream());
                    
                    OutputStream outputStream = new FileOutputStream(savePath + mApkName);  
                    byte buffer[] = new byte[1024];
                    long total = 0;
                    int progress;
                    // The cancel flag is checked once per 1024-byte read, so a cancel takes effect
                    // at the next buffer.
                    while (!mDownloadCanceled) {
                    	int count = is.read(buffer);
                    	if (count == -1) {
							break;
						}
                        total += count;
                        // Example: 512000 bytes read of 1024000 gives 512000*100/1024000 = 50;
                        // with an unknown length the previous mProgress is kept.
                        progress = lenghtOfFile > 0 ? (int) (total * 100 / lenghtOfFile) : mProgress;
                        if (progress != mProgress) {
                        	mProgress = progress;                        	
                        }
                        // One message is posted for every buffer read, even when the percent has
                        // not changed.
                        Message msg = mHandler.obtainMessage();
                    	msg.what = OP_DOWNLOAD_IN_PROGRESS;
                    	mHandler.sendMessage(msg);
                        
                        outputStream.write(buffer, 0, count); 
                    }
                    
                    outputStream.flush();
                    outputStream.close();  
                    is.close();
                    
                    // After a cancel no end message is sent, so a partly written file is never
                    // handed to the installer.
                    if (!mDownloadCanceled) {
                    	Message msg = mHandler.obtainMessage();
                    	msg.what = OP_DOWNLOAD_END;
                    	mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					// Any I/O or URL failure becomes OP_DOWNLOAD_ERROR, which the handler turns
					// into a toast followed by a cancel.
					Message msg = mHandler.obtainMessage();
					msg.what = OP_DOWNLOAD_ERROR;
					mHandler.sendMessage(msg);
				}  finally {  
					Thread.currentThread().interrupt();   
				}
			}
		}).start();
	}
	
	
	/**
	 * Every code dismisses a still-visible spinner before acting, so the spinner closes at the
	 * first check result.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int op = msg.what;
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (op == OP_SHOW_NO_UPDATE_DIALOG) {
				showNoUpdateDialog();
			} else if (op == OP_SHOW_COMMON_DIALOG) {
				showCommonUpdateDialog();
			} else if (op == OP_SHOW_MUST_DIALOG) {
				showMustUpdateDialog();
			} else if (op == OP_SHOW_ERROR_DIALOG) {
				showErrorDialog();
			} else if (op == OP_DOWNLOAD_ERROR) {
				// After the toast it chains to OP_DOWNLOAD_CANCEL so the download dialog is closed
				// and the flag is set.
				Toast.makeText(mCtx, mCtx.getString(R.string.version_7), Toast.LENGTH_LONG).show();
				Message canelMsg = mHandler.obtainMessage();
				canelMsg.what = OP_DOWNLOAD_CANCEL;
				mHandler.sendMessage(canelMsg);
			} else if (op == OP_DOWNLOAD_START) {
				showDownloadDialog(mDownloadCancelable);
			} else if (op == OP_DOWNLOAD_IN_PROGRESS) {
				updateProgress();
			} else if (op == OP_DOWNLOAD_CANCEL) {
				// Setting the flag here on the handler thread is what stops the worker loop.
				mDownloadDialog.dismiss();
				mDownloadCanceled = true;
			} else if (op == OP_DOWNLOAD_END) {
				mDownloadDialog.dismiss();
                String updateApkFile = savePath+mApkName;
                // A file that fails the signature check is deleted and reported as a download
                // error rather than installed.
                if (!isSignedLikeThisApp(updateApkFile)) {
                	new File(updateApkFile).delete();
                	Message errMsg = mHandler.obtainMessage();
                	errMsg.what = OP_DOWNLOAD_ERROR;
                	mHandler.sendMessage(errMsg);
                	return;
                }
                Intent intent=new Intent(Intent.ACTION_VIEW);
                // The file URI plus the package-archive MIME type makes ACTION_VIEW open the
                // system installer.
                intent.setDataAndType(Uri.fromFile(new File(updateApkFile)),"application/vnd.android.package-archive");    
                mCtx.startActivity(intent); 
			}
		};
	};

}

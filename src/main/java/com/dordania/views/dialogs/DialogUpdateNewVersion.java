/*
 * Offers an app update in a frameless dialog: it shows the version name and feature text of a
 * DNewVersion and either starts downloading the APK or launches the installer for an already
 * downloaded one. setNewVersion may be called before or after the view is created, since
 * setContent skips missing views and runs again from onCreateView. The OK button label and its
 * action both follow isDownloadApk. Both the cancel and OK paths dismiss the dialog.
 */
package com.dordania.views.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.managers.FileSystemManager;
import com.dordania.models.DNewVersion;

import java.io.File;

public class DialogUpdateNewVersion extends DialogFragment implements
		View.OnClickListener {

	private TextView mTitle;
	private TextView mContent;
	private TextView mBtnCancel;
	private TextView mBtnOK;
	/**
	 * Starts as an empty object so setContent and onClick always have a non-null value before
	 * setNewVersion supplies real data.
	 */
	private DNewVersion newVersion = new DNewVersion();
	/**
	 * True means the APK already sits at the update file path, so OK installs instead of
	 * downloading.
	 */
	private boolean isDownloadApk = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog);
	}

	public void setNewVersion(DNewVersion updataNewVersion, boolean isDownload) {
		newVersion = updataNewVersion;
		isDownloadApk = isDownload;
		setContent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wz_dialog_update_version,
				null);
		mTitle = (TextView) rootView.findViewById(R.id.dialog_title);
		mContent = (TextView) rootView.findViewById(R.id.new_future_content);
		mBtnCancel = (TextView) rootView.findViewById(R.id.dialog_btn_cancel);
		mBtnCancel.setOnClickListener(this);
		mBtnOK = (TextView) rootView.findViewById(R.id.dialog_btn_ok);
		mBtnOK.setOnClickListener(this);

		setContent();
		return rootView;
	}

	/**
	 * Each view is checked separately because this runs from setNewVersion, possibly before
	 * inflation, and again from onCreateView.
	 */
	private void setContent() {
		if (newVersion != null) {
			if (mTitle != null)
				mTitle.setText("新版本更新 " + newVersion.versionName);
			if (mContent != null)
				mContent.setText(newVersion.featureText);
			if (mBtnOK != null) {
				// The OK label changes with the mode, so the same button either installs the file
				// or starts the download.
				if (isDownloadApk) {
					mBtnOK.setText("立即安装");
				} else {
					mBtnOK.setText("更新");
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnCancel) {
			dismiss();
			// Clears the shown version after dismissing so a later show without setNewVersion does
			// not reuse stale details.
			newVersion = new DNewVersion();
		} else if (v == mBtnOK) {
			if (!isDownloadApk) {
				// Hands the download URL and the target file path to the application's download
				// manager; the download runs outside this dialog, which only shows a toast and
				// resets its data.
				DordaNiaApplication.getSelf()
						.getDownloadManager()
						.download(
								newVersion.downloadUrl,
								FileSystemManager.getUpdateFile()
										.getAbsolutePath());
				Toast.makeText(getActivity().getApplicationContext(),
						"开始下载新版本…", Toast.LENGTH_SHORT).show();
				newVersion = new DNewVersion();
			} else {// 安装新版本
				// Uses the same FileSystemManager.getUpdateFile path the download branch writes
				// to, so install only works once that download has finished.
				File file = new File(FileSystemManager.getUpdateFile()
						.getAbsolutePath());
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// MIME type for Android package files, which makes the ACTION_VIEW intent open the
				// package installer for the file.
				String type = "application/vnd.android.package-archive";
				intent.setDataAndType(Uri.fromFile(file), type);
				startActivity(intent);
			}
			dismiss();
		}

	}
}

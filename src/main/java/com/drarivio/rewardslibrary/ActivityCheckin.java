/*
 * Scans a QR code and turns it into a check-in or a scan request sent to DrarivioBusinessService.
 * The decoded text is read as a URL query: codes with a location and mtype "s" become a check-in,
 * codes with a qrid become a scan, and anything else ends the activity at once with the fail code.
 * The service answer, delivered to a ResultReceiver, picks the success, already or fail result
 * code, and showResultDialog lets the calling activity turn that code into a matching dialog.
 */
package com.drarivio.rewardslibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.widget.Toast;

import com.google.zxing.Result;
import com.drarivio.base.fragments.DialogFragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Status;
import com.drarivio.scanit.ScanItActivity;

/**
 * The activity scans a QR code to check into an event.
 */
public class ActivityCheckin extends ScanItActivity {

	/**
	 * Negative codes, so -1 here has the same value as Activity.RESULT_OK.
	 */
	private static final int CHECKIN_SUCCESS = -1;
	private static final int CHECKIN_FAIL = -2;
	private static final int CHECKIN_ALREADY = -3;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) {

		// A handled code only starts a service request; the activity stays open until the receiver
		// sets a result and finishes it.
		boolean checkinCode = getItemsFromQRCode(rawResult.getText());

		if (checkinCode == true) {
			Toast.makeText(this, R.string.checking_in, Toast.LENGTH_SHORT).show();
			beepManager.playBeepSoundAndVibrate();

		} else {
			setResult(CHECKIN_FAIL);
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public boolean getItemsFromQRCode(String data) {

		boolean handled = false;
		UrlQuerySanitizer sanitize = new UrlQuerySanitizer(data);
		String item = sanitize.getValue("loc");
		String type = sanitize.getValue("mtype");
		String evid = sanitize.getValue("evid");
		String qrid = sanitize.getValue("qrid");

		// The check-in path also needs the application to report shouldBeScan() as false;
		// otherwise a code with a qrid goes to doScan. For example "…?loc=12&mtype=s&evid=7"
		// becomes doCheckIn("12","7").
		if (item != null && type != null && type.equals("s") && ((ApplicationRewards) getApplication()).shouldBeScan() == false) {
			doCheckIn(item, evid);
			handled = true;
		} else if (qrid != null) {
			doScan(qrid);
			handled = true;
		}
		return handled;
	}

	private void doCheckIn(String location, String eventId) {

		Intent checkinIntent = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.CHECK_IN", this, new ResultReceiver(getHandler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);

				// Any other result code, or a response that isn't a Status, leaves the activity
				// open with no result set.
				if (resultCode == DrarivioBusinessService.STATUS_DONE) {
					Parcelable resp = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");

					if (resp instanceof Status) {
						Status s = (Status) resp;

						// Status type 0 counts as success; both "already checked in" and "already
						// scanned" map to the same already code.
						if (s.getStatusType() == 0) {
							setResult(CHECKIN_SUCCESS);
							finish();
						} else if (s.getStatusType() == Status.USER_ALREADY_CHECKED_IN || s.getStatusType() == Status.ALREADY_SCANNED) {
							setResult(CHECKIN_ALREADY);
							finish();
						} else {
							setResult(CHECKIN_FAIL);
							finish();
						}
					}
				}
			}
		});

		checkinIntent.putExtra("com.drarivio.private.intent.EXTRA_LOCATION_ID", location);
		// When the QR code carries no evid, "-100" is sent as the event id.
		checkinIntent.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", String.format("scanType,Scan;eventId,%s", (null == eventId) ? "-100" : eventId));

		startService(checkinIntent);
	}

	void doScan(String qrid) {

		// Works like doCheckIn, with the same mapping of the service answer to result codes, but
		// sends only the qrid.
		Intent updateIntent = DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.ACTION_SCAN", this, new ResultReceiver(getHandler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);

				if (resultCode == DrarivioBusinessService.STATUS_DONE) {
					Parcelable resp = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");

					if (resp instanceof Status) {
						Status s = (Status) resp;

						if (s.getStatusType() == 0) {
							setResult(CHECKIN_SUCCESS);
							finish();
						} else if (s.getStatusType() == Status.USER_ALREADY_CHECKED_IN || s.getStatusType() == Status.ALREADY_SCANNED) {
							setResult(CHECKIN_ALREADY);
							finish();
						} else {
							setResult(CHECKIN_FAIL);
							finish();
						}
					}
				}
			}
		});
		updateIntent.putExtra("com.drarivio.private.intent.EXTRA_QR_ID", qrid);
		startService(updateIntent);
	}

	/*
	 * Shows the success, failure or already-checked-in dialog for the given check-in result status.
	 */
	public static void showResultDialog(int scanResultStatus, FragmentActivity parentActivity) {
		// Codes other than the three constants show nothing.
		if (scanResultStatus == CHECKIN_SUCCESS) {

			CheckinSuccessDialog dialogToShow = new CheckinSuccessDialog();

			FragmentTransaction ft = parentActivity.getSupportFragmentManager().beginTransaction();
			ft.add(dialogToShow, null);
			// commitAllowingStateLoss lets the dialog be added even after the host has saved its
			// state, for example when this is called from onActivityResult, at the cost of losing
			// the dialog if that state is restored.
			ft.commitAllowingStateLoss();

		} else if (scanResultStatus == CHECKIN_FAIL) {

			CheckinFailDialog dialogToShow = new CheckinFailDialog();

			FragmentTransaction ft = parentActivity.getSupportFragmentManager().beginTransaction();
			ft.add(dialogToShow, null);
			ft.commitAllowingStateLoss();

		} else if (scanResultStatus == CHECKIN_ALREADY) {

			CheckinAlreadyDialog dialogToShow = new CheckinAlreadyDialog();

			FragmentTransaction ft = parentActivity.getSupportFragmentManager().beginTransaction();
			ft.add(dialogToShow, null);
			ft.commitAllowingStateLoss();
		}
	}

	public static class CheckinAlreadyDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.title_sorry);
			b.setMessage(R.string.already_checked_in);
			b.setPositiveButton(R.string.button_ok, null);
			return b.create();

		}
	}

	public static class CheckinFailDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.title_sorry);
			b.setMessage(R.string.message_invalid_qrcode);
			b.setPositiveButton(R.string.button_ok, null);
			return b.create();

		}
	}

	public static class CheckinSuccessDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.title_success);
			b.setMessage(R.string.message_scan_success);
			// Only the success dialog gives its button a listener; the other dialogs pass null,
			// which still dismisses them.
			b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
				}
			});

			return b.create();

		}
	}

}

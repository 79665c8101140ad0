/*
 * Plays the device's default notification sound and cuts it off after two seconds. A Handler
 * created on the calling thread receives a delayed empty message and stops the ringtone if it is
 * still playing. Any failure is logged at verbose level and ignored.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.utils.PrireRoLog;

class PlaySoundFunction extends PrireRoFunction {
	protected Uri mNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	protected Ringtone mRingtone;
	protected Handler mHandler;

	@Override
	public void execute(Fragment frg, Activity activity) {
		try {
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					if(mRingtone != null && mRingtone.isPlaying()) {
						mRingtone.stop();
					}
				}
			};

			// Each call replaces mRingtone and mHandler. A pending stop message then acts on
			// whichever ringtone the field holds when the message arrives.
			mRingtone = RingtoneManager.getRingtone(PrireRoApplication.getInstance(), mNotification);
			mRingtone.play();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} catch (Exception e) {
			PrireRoLog.v(PlaySoundFunction.class.getSimpleName(), "Unable to play sound notification!");
		}
	}

}

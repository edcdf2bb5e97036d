/*
 * Vibration and mail-composer helpers that act through the Activity stored in AppManager.
 * ShakePhone swallows its errors, while the sequence, stop and email methods let exceptions reach
 * the caller.
 */
package com.selvinor.plugin;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class PencilTool {
    public static String Test() {
        TConsole.V("TT________ssssss___________");
        return "RRRRRTTTTTTTT";
    }

    public static void ShakePhone(long millSecond, int amplitude) {
        try {
            Vibrator v = (Vibrator) (AppManager.GetActivity().getSystemService(Service.VIBRATOR_SERVICE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the amplitude is applied. Older versions vibrate for the duration
                // only and ignore amplitude.
                v.vibrate(VibrationEffect.createOneShot(millSecond, amplitude));
            } else {
                v.vibrate(millSecond);
            }
        } catch (Exception e) {

        }
    }

    public static void ShakePhoneSequence(long millSecond, int amplitude, int repeatTimes) {
        Vibrator v = (Vibrator) (AppManager.GetActivity().getSystemService(Service.VIBRATOR_SERVICE));
        // With amplitudes given, each timing is one segment at its amplitude, so repeatTimes equal
        // segments play back to back once, with -1 meaning no repeat; for example, 3 × 100 ms
        // plays for 300 ms. Below API 26 a single millSecond vibration runs instead.
        long[] pattern = new long[repeatTimes];
        int[] amptitudes = new int[repeatTimes];
        for (int i = 0; i < repeatTimes; i++) {
            pattern[i] = millSecond;
            amptitudes[i] = amplitude;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, amptitudes, -1));
        } else {
            v.vibrate(millSecond);
        }
    }

    public static void ShakeStop() {
        Vibrator v = (Vibrator) (AppManager.GetActivity().getSystemService(Service.VIBRATOR_SERVICE));
        v.cancel();
    }

    public static void OpenEmail(String email, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The mailto URI targets the given address, and the body is passed as EXTRA_TEXT.
        intent.setData(Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        AppManager.GetActivity().startActivity(intent);
    }
}

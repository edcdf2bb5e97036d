/*
 * Queries the Google Play Install Referrer service and forwards the outcome to Unity as a JSON
 * message with cmd kAttribute. GetGoogleInstallInfo builds a client on the stored Activity and
 * connects, and the listener's setup callback maps the response code to a result: 0 on success, -3
 * when details could not be read, -1 when the feature is not supported and -2 when the service is
 * unavailable. The shared static client is released and isComplete is set only on the OK path.
 */
package com.selvinor.plugin;

import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class AttributeTool {
    /**
     * Shared with the anonymous listener, which reads it in both callbacks. It is nulled after the
     * OK path ends the connection, or when building or connecting throws.
     */
    static InstallReferrerClient referrerClient = null;
    static boolean isComplete = false;

    public static void GetGoogleInstallInfo() {
        TConsole.V("TT_Google Install GetGoogleInstallInfo Start");
        try {
            referrerClient = InstallReferrerClient.newBuilder(AppManager.GetActivity()).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                // Counts disconnects so the listener reconnects itself a limited number of times.
                private int connectCount = 0;

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Uses the shared UnityMessage singleton. GetJson clears it after serializing,
                    // so fields set here do not carry over into the next message.
                    UnityHelper.UnityMessage unityMessage = UnityHelper.UnityMessage.Instance();
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            ReferrerDetails response = null;
                            try {
                                response = referrerClient.getInstallReferrer();
                            } catch (RemoteException e) {
                                TConsole.V("TT_Google Install Response Error " + e.getMessage());
                            }
                            // response stays null when getInstallReferrer threw, and that case
                            // sends result -3 with an empty referrerUrl.
                            if (response != null) {
                                String details = response.getInstallReferrer();
                                TConsole.V("TT_Google Install referrerUrl== " + details);
                                long referrerClickTime = response.getReferrerClickTimestampSeconds();
                                long appInstallTime = response.getInstallBeginTimestampSeconds();
                                boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                                unityMessage.cmd = UnityHelper.kAttribute;
                                unityMessage.result = 0;
                                unityMessage.Add("referrerUrl", details);
                                unityMessage.Add("referrerClickTime", referrerClickTime);
                                unityMessage.Add("appInstallTime", appInstallTime);
                                unityMessage.Add("instantExperienceLaunched", instantExperienceLaunched);
                                UnityHelper.Call(unityMessage.GetJson());
                            } else {
                                unityMessage.cmd = UnityHelper.kAttribute;
                                unityMessage.result = -3;
                                unityMessage.Add("referrerUrl", "");
                                UnityHelper.Call(unityMessage.GetJson());
                            }
                            // Errors from ending the connection are ignored. The finally block
                            // still clears the static client and sets isComplete after every OK
                            // response.
                            try {
                                referrerClient.endConnection();
                            } catch (Exception e) {

                            } finally {
                                referrerClient = null;
                                isComplete = true;
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            TConsole.V("TT_Google Install ErrorFEATURE_NOT_SUPPORTED");
                            unityMessage.cmd = UnityHelper.kAttribute;
                            unityMessage.result = -1;
                            unityMessage.Add("referrerUrl", "");
                            UnityHelper.Call(unityMessage.GetJson());
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            TConsole.V("TT_Google Install ErrorSERVICE_UNAVAILABLE");
                            unityMessage.cmd = UnityHelper.kAttribute;
                            unityMessage.result = -2;
                            unityMessage.Add("referrerUrl", "");
                            UnityHelper.Call(unityMessage.GetJson());
                            break;
                        // Any other code is only logged; no message reaches Unity.
                        default:
                            TConsole.V("TT_Google Install ErrorBB" + responseCode);
                    }

                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Pre-increment means reconnects happen on the first, second and third
                    // disconnect (counts 1, 2, 3) and stop at the fourth.
                    if (++connectCount < 4) {
                        referrerClient.startConnection(this);
                    }
                }
            });
        } catch (Exception e) {
            referrerClient = null;
            TConsole.V("TT_Google Install ErrorGetGoogleInstallInfo");
        }
    }
}

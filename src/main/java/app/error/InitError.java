/*
 * Error thrown when the current activity cannot be found through reflection.
 */
package app.error;

public final class InitError extends Error {
    public static final int errorCode = 0;

    public InitError() {
        super("GalveDexSDK init error : Get current activity error.");
    }
}

/*
 * Test helpers that drive the SK layer the way a game would: starting the app, signing in a Google
 * user, and finding the alert or other dialogs it then shows. Dialog lookups go through
 * Robolectric's shadows. The waiting helpers call idleUntil until a matching dialog is showing, so
 * callers get a dialog only once it is visible.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.pridemex.sdk.SKAccount;
import com.pridemex.sdk.SKApplication;
import com.pridemex.sdk.SKAuth;
import com.welrador.zinny.core.CoreManager;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

/** Helpers of the SK layer's screen tests: the start, the sign-in, the dialogs as a user sees them. */
public abstract class SkTest extends PlatformTest {

    /** The app's start as the game calls it; gives the reply's code. */
    protected int start() throws Exception {
        // Goes through onWorker like the other SDK calls here, and keeps only the reply's code, so
        // callers compare codes rather than whole replies.
        return onWorker(() -> SKApplication.start(activity)).getCode();
    }

    /** Starts the app and signs in a Google user; gives the player's id. */
    protected String signIn() throws Exception {
        // The start's code is dropped here, so a failed start shows up only through the sign-in
        // that follows.
        start();
        return login();
    }

    /** Signs a Google user in, as the game does after the start; gives the player's id. */
    protected static String login() throws Exception {
        // The account name and token are fixed, so every test signs in as the same Google user.
        // The reply is ignored, and the id is read from CoreManager afterwards.
        onWorker(() -> SKAuth.authorize(SKAccount.createGoogleAccount("user", "token")));
        return CoreManager.getInstance().getPlayerId();
    }

    /** The alert dialog that shows next (waits until one is showing). */
    protected static AlertDialog alert() throws Exception {
        // Tests both that a latest alert exists and that it is showing, since the latest one may
        // already have been closed.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        // Reads the message through the dialog's Robolectric shadow; if the shadow gives null for
        // the message, toString throws.
        return shadowOf(dialog).getMessage().toString();
    }

    /** The showing dialogs that hold the view, oldest first. */
    protected static List<Dialog> showing(int viewId) {
        // The isShowing test drops any listed dialog that has since been closed, and findViewById
        // keeps only dialogs whose content holds the view.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(viewId) != null).toList();
    }

    /** The newest showing dialog that holds the view (waits until one is showing). */
    protected static Dialog dialog(int viewId) throws Exception {
        // Lists again after waiting, because the list may have changed meanwhile; with several
        // matches the last one is taken.
        idleUntil(() -> !showing(viewId).isEmpty());
        List<Dialog> dialogs = showing(viewId);
        return dialogs.get(dialogs.size() - 1);
    }

    /** A PNG image of that size, as the image server holds it. */
    protected static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An ARGB image whose pixels are all left at zero, so the PNG is fully transparent; a
        // width or height of zero or below makes BufferedImage throw.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }
}

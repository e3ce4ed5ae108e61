/*
 * Checks the offer screen and the contact list adapter. The first test serves a PNG from a local
 * HttpServer and lets Picasso, installed through its content provider, load it into the offer
 * view. The second reports a disconnected network and expects a warning dialog instead of an
 * image. The last builds rows from two ContactItem objects and checks that a recycled row is fully
 * rebound.
 */
package org.linphone.navigation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.linphone.MainLooper.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mlimox.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OfferTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void offerImageLoadsFromTheImgUrl() throws Exception {
        // A PNG from the app's own resources is served, with its byte count sent as the content
        // length.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/close.png"));
        // Counts hits so the test can check that the image was fetched exactly once.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 picks a free port, read back later through getAddress().
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/offer.png", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        http.start();
        // The host's part: a device installs the manifest's providers at start, Robolectric doesn't.
        Robolectric.setupContentProvider(PicassoProvider.class, "org.mlimox.com.squareup.picasso");
        try {
            Intent intent = new Intent(app, OfferActivity.class)
                    .putExtra("img", "http://127.0.0.1:" + http.getAddress().getPort() + "/offer.png");
            OfferActivity screen = Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
            ImageView offer = screen.findViewById(R.id.offer);
            // Picasso decodes off the main thread and posts the result back, so the looper must
            // keep turning until the drawable is set.
            waitFor(() -> offer.getDrawable() != null);
            assertEquals(1, requests.get());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.close_offer).getVisibility());

            // Without an "img" extra there is nothing to load, and the offer can still be closed.
            screen = Robolectric.buildActivity(OfferActivity.class, new Intent(app, OfferActivity.class).putExtra("from", "push")).setup().get();
            assertNull(((ImageView) screen.findViewById(R.id.offer)).getDrawable());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.close_offer).getVisibility());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void withoutConnectionNoInternetDialogShows() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network reports DISCONNECTED, so the screen's connectivity check fails before
        // any image is asked for.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        OfferActivity screen = Robolectric.buildActivity(OfferActivity.class, new Intent(app, OfferActivity.class)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet!", shadowOf(dialog).getTitle().toString());
        // No image and a hidden close button: the screen goes no further than showing the dialog.
        assertNull(((ImageView) screen.findViewById(R.id.offer)).getDrawable());
        assertEquals(View.GONE, screen.findViewById(R.id.close_offer).getVisibility());
    }

    @Test
    public void contactRowShowsNameNumberSelectionAndPhotoOrPlaceholder() {
        ContactItem anna = new ContactItem();
        anna.setName("Anna");
        anna.setNumber("+44 20 7946 0000");
        anna.setSelected(true);
        ContactItem ben = new ContactItem();
        ben.setName("Ben");
        ben.setNumber("5550100");
        // Only Ben gets a photo, so Anna's row must fall back to the instead_user drawable.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ben.setPhoto(photo);
        ContactListAdapter adapter = new ContactListAdapter(Arrays.asList(anna, ben), app);

        View row = adapter.getView(0, null, null);
        ImageView avatar = row.findViewById(R.id.image);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("+44 20 7946 0000", ((TextView) row.findViewById(R.id.no)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.check)).isChecked());
        assertEquals(R.drawable.instead_user, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // The same row, recycled for the next item, shows that item only.
        assertSame(row, adapter.getView(1, row, null));
        assertEquals("Ben", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("5550100", ((TextView) row.findViewById(R.id.no)).getText().toString());
        // Ben was never marked selected, so the checkbox reused from Anna's checked row must end
        // up cleared.
        assertFalse(((CheckBox) row.findViewById(R.id.check)).isChecked());
        // The avatar shows the very Bitmap object set on the item.
        assertSame(photo, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
    }
}

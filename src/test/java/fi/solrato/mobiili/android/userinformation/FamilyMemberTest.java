/*
 * Robolectric tests for adding, showing, editing and deleting a family member and for adding their
 * Kela card pictures, run against the stub servers. Adding a child runs a chain of steps.
 * AddFamilyMemberActivity starts SuomiAuthorizationActivity for a result, and the helpers fetch
 * and submit that screen's authorization page over HTTP as a browser would. The redirect is fed
 * back to the screen's WebViewClient, and its result is passed back to the add screen, which then
 * opens the member's details screen. Results are checked on the screens and dialogs, and through
 * the same request singletons the app uses: the family list, profile details, Kela card and
 * Session flags.
 */
package fi.solrato.mobiili.android.userinformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import api.ServerConfig;

import family.FamilyListRequest;
import family.FamilyMember;

import fi.solrato.mobiili.android.AppTest;
import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.treatment.ChatTaskModel;
import fi.solrato.mobiili.android.userinformation.requests.KelaCard;
import fi.solrato.mobiili.android.userinformation.requests.ProfileDetails;
import fi.solrato.mobiili.android.userinformation.requests.ProfileDetailsUpdate;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import profile.ProfileDetailsById;

public class FamilyMemberTest extends AppTest {

    /**
     * Runs the authorization stand-in's page as a browser would: fills in the name and submits, or
     * with no name follows the cancel link. Gives the URL the page sends the browser to.
     */
    private static String authorizeInPage(String pageUrl, String childName) throws Exception {
        // The page's URL points at the verification host; it is read from the stub host over https
        // instead.
        String stub = "https://" + ServerConfig.getHost();
        String html;
        try (InputStream in = new URL(pageUrl.replace(ServerConfig.getVerificationUrl(), stub)).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (childName == null) {
            // With no name the first href on the page is taken as the cancel link, and its target
            // is returned without a request.
            Matcher cancel = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
            assertTrue(cancel.find());
            return cancel.group(1);
        }
        // The form is the URL-encoded name plus every name/value pair from the page's inputs. For
        // example, "Ella" and a field state="s1" give "name=Ella&state=s1", and a name of " "
        // becomes "name=+".
        StringBuilder form = new StringBuilder("name=" + URLEncoder.encode(childName, StandardCharsets.UTF_8));
        Matcher hidden = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8));
        }
        HttpsURLConnection submit = (HttpsURLConnection) new URL(stub + "/oauth/authorize/grant?" + form).openConnection();
        // The grant must answer with a 302, and its Location is the redirect the page would send
        // the browser to.
        submit.setInstanceFollowRedirects(false);
        assertEquals(302, submit.getResponseCode());
        return submit.getHeaderField("Location");
    }

    /** Opens the authorization screen that AddFamilyMemberActivity started and lets its page redirect to the URL. */
    private static void finishAuthorization(ShadowActivity add, String childName) throws Exception {
        waitUntil(() -> add.peekNextStartedActivityForResult() != null);
        Intent request = add.getNextStartedActivityForResult().intent;
        // Consuming the intent from the started-activity queue as well means addChild's later wait
        // sees the details screen's intent, not this one.
        assertEquals(request, add.getNextStartedActivity());
        SuomiAuthorizationActivity auth = Robolectric.buildActivity(SuomiAuthorizationActivity.class, request).setup().get();
        WebView web = auth.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        // The authorization screen loads the verification host's /oauth/authorize page with a
        // query.
        assertTrue(page.startsWith(ServerConfig.getVerificationUrl() + "/oauth/authorize?"));
        // a part of the page that fails to load leaves the authorization open
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(page).buildUpon().path("favicon.ico").build(); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceResponse("image/png", null, 404, "Not Found", Map.of(), null));
        assertFalse(auth.isFinishing());
        String redirect = authorizeInPage(page, childName);
        // The client takes over the redirect and finishes the screen. Its result code and intent
        // are then delivered to the add screen as the answer to its request.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        assertTrue(auth.isFinishing());
        add.receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    /** Adds a child through the add screen and the authorization stand-in; gives the details screen's intent. */
    private static Intent addChild(String childName) throws Exception {
        // Clicking add starts the authorization. After the result comes back, the add screen opens
        // the details screen, whose intent is returned.
        AddFamilyMemberActivity add = Robolectric.buildActivity(AddFamilyMemberActivity.class).setup().get();
        add.findViewById(R.id.faf_add_button).performClick();
        ShadowActivity shadow = shadowOf(add);
        finishAuthorization(shadow, childName);
        // The details screen is started only after the add screen has handled the result, possibly
        // asynchronously.
        waitUntil(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog, then idles so its handler runs before the
     * caller checks the outcome.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static List<FamilyMember> family() {
        // await comes from AppTest and returns an untyped result, hence the unchecked cast to the
        // member list.
        return (List<FamilyMember>) await(PoTeApp.getSingleton(FamilyListRequest.class).fetchFamily());
    }

    private static FamilyMemberDetailsActivity openDetails(Intent intent) {
        FamilyMemberDetailsActivity details = Robolectric.buildActivity(FamilyMemberDetailsActivity.class, intent).setup().get();
        // The title changes from the app's name to the member's once the family list is loaded.
        waitUntil(() -> !details.getString(R.string.app_name).equals(String.valueOf(details.getTitle())));
        return details;
    }

    private static String kelaStatus(FamilyMemberDetailsActivity details) {
        return ((TextView) details.findViewById(R.id.fmd_manage_kela_card)).getText().toString();
    }

    /**
     * The nameless extra defaults to true here, so reading false shows the add screen set it
     * explicitly. The new member is the first in the server's family list, and the Session flag
     * for their id is false.
     */
    @Test
    public void childIsAddedThroughTheAuthorization() throws Exception {
        logIn();
        Intent details = addChild("Ella");

        assertEquals(FamilyMemberDetailsActivity.class.getName(), details.getComponent().getClassName());
        String id = details.getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID);
        assertFalse(details.getBooleanExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_NAMELESS, true));
        assertEquals(id, family().get(0).getId());
        assertEquals("Ella", family().get(0).getName());
        // No contact details yet: the profile counts as incomplete.
        assertTrue(PoTeApp.getSingleton(Session.class).isFlagFalse(id));
        assertEquals("Ella", openDetails(details).getTitle().toString());
    }

    @Test
    public void failedAuthorizationAddsNobody() throws Exception {
        logIn();
        AddFamilyMemberActivity add = Robolectric.buildActivity(AddFamilyMemberActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(add);

        // Cancelled in the service: the screen stays quietly.
        add.findViewById(R.id.faf_add_button).performClick();
        // Cancelling gives the add screen a result, yet after idling no dialog has been shown.
        finishAuthorization(shadow, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // A code the service never issued is refused.
        add.findViewById(R.id.faf_add_button).performClick();
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // Sending an OK result with a code the server never issued skips the authorization screen.
        // The add screen shows faf_error and the family list stays empty.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("code", "forged"));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(add.getString(R.string.faf_error), messageOf((AlertDialog) ShadowDialog.getLatestDialog()));
        assertTrue(family().isEmpty());
    }

    @Test
    public void detailsShowTheMemberAndDeleteIt() throws Exception {
        logIn();
        // A name of a single space makes the member nameless to the details screen.
        Intent intent = addChild(" ");
        String id = intent.getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID);
        FamilyMemberDetailsActivity details = openDetails(intent);

        // A member without a name gets the info dialog; a member without a card the passive Kela text.
        assertEquals(details.getString(R.string.fmd_info_text), messageOf((AlertDialog) ShadowDialog.getLatestDialog()));
        waitUntil(() -> kelaStatus(details).equals(details.getString(R.string.fmd_kela_card_button_passive)));
        assertEquals(View.GONE, details.findViewById(R.id.fmd_manage_kela_card_hint).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.fmd_remove_child).getVisibility());

        // Edit and the Kela card button both pass the member's id on under EXTRA_CHILD_ID.
        details.findViewById(R.id.fmd_edit_details).performClick();
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(FamilyMemberEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID));
        details.findViewById(R.id.fmd_manage_kela_card).performClick();
        Intent card = shadowOf(details).getNextStartedActivity();
        assertEquals(KelaCardDetailsActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(id, card.getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID));

        // The remove button asks for confirmation, and pressing the negative button cancels it.
        // The member is then deleted through the menu item instead, and confirming finishes the
        // screen. Afterwards the server has no members and Session has no flag for the id.
        details.findViewById(R.id.fmd_remove_child).performClick();
        assertEquals(details.getString(R.string.fmd_delete_confirmation), messageOf((AlertDialog) ShadowDialog.getLatestDialog()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(details).clickMenuItem(R.id.menu_fm_delete);
        confirm();
        waitUntil(details::isFinishing);
        assertTrue(family().isEmpty());
        assertTrue(PoTeApp.getSingleton(Session.class).isFlagAbsent(id));
    }

    @Test
    public void memberDetailsAreEditedWithTheUsersOwn() throws Exception {
        logIn();
        // The user's own profile is filled in first, so it is there for the member's edit screen
        // to copy.
        await(PoTeApp.getSingleton(ProfileDetailsUpdate.class).updateProfileDetails(
                new ProfileDetails.Data("+358401234567", "maija@example.com", "Mannerheimintie 1", "00100", "Helsinki")));
        String id = addChild("Ella").getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID);
        FamilyMemberEditActivity edit = Robolectric.buildActivity(FamilyMemberEditActivity.class,
                new Intent().putExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID, id)).setup().get();

        // The member's details are incomplete: the dialog offers the user's own.
        waitUntil(() -> edit.getSupportFragmentManager().findFragmentByTag("Showing dialog") != null);
        DialogFragment dialog = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("Showing dialog");
        dialog.getDialog().findViewById(R.id.btnOwnInfo).performClick();
        // The view with id user_info_edit_firstname holds the street address on this screen.
        EditText street = edit.findViewById(R.id.user_info_edit_firstname);
        waitUntil(() -> street.getText().toString().equals("Mannerheimintie 1"));
        // Copying the user's details leaves the email empty, so the member's email is typed in by
        // hand.
        assertEquals("", ((EditText) edit.findViewById(R.id.user_info_edit_email)).getText().toString());
        ((EditText) edit.findViewById(R.id.user_info_edit_email)).setText("ella@example.com");
        // a two-letter street address is valid
        street.setText("Ab");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(edit).getOptionsMenu().findItem(R.id.user_info_menu_save).isVisible());
        street.setText("Mannerheimintie 1");
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(edit).clickMenuItem(R.id.user_info_menu_save);
        // Save hides itself once the update is done. The profile fetched by id combines the user's
        // phone and address with the member's own email, and the Session flag for the id is no
        // longer false.
        waitUntil(() -> !shadowOf(edit).getOptionsMenu().findItem(R.id.user_info_menu_save).isVisible());
        ProfileDetails.Data saved = (ProfileDetails.Data) await(PoTeApp.getSingleton(ProfileDetailsById.class).fetchProfileDetailsById(id));
        assertEquals("+358401234567", saved.getMobileNumber());
        assertEquals("Mannerheimintie 1", saved.getStreetAddress());
        assertEquals("00100", saved.getPostCode());
        assertEquals("Helsinki", saved.getPostOffice());
        assertEquals("ella@example.com", saved.getEmail());
        assertFalse(PoTeApp.getSingleton(Session.class).isFlagFalse(id));
    }

    @Test
    public void kelaCardPicturesAreAdded() throws Exception {
        logIn();
        Intent detailsIntent = addChild("Ella");
        String id = detailsIntent.getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID);
        ChatTaskModel chat = PoTeApp.getSingleton(ChatTaskModel.class);
        // The chat is marked as waiting for a Kela card, so the card screen has a pending state to
        // report back to.
        chat.setKelaCardState(ChatTaskModel.PendingState.PLEASE_ADD);
        KelaCardDetailsActivity card = Robolectric.buildActivity(KelaCardDetailsActivity.class,
                new Intent().putExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID, id)).setup().get();
        // A picture that exists in the project is passed in as a file URI for both sides of the
        // card.
        Uri picture = Uri.fromFile(new File("src/main/res/drawable/info.png"));

        for (int side : new int[] {R.id.kela_card_front, R.id.kela_card_back}) {
            card.findViewById(side).performClick();
            // Each side opens an ACTION_GET_CONTENT picker, and its OK result carries the
            // picture's URI.
            ShadowActivity.IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
            // The thumbnail comes back from the server.
            waitUntil(() -> ((ImageView) card.findViewById(side)).getDrawable() != null);
        }

        // Both sides are there: the chat waiting for the card reports it.
        assertTrue(card.isFinishing());
        assertEquals(ChatTaskModel.PendingState.ADDED, chat.getKelaCardState());
        KelaCard.Data saved = (KelaCard.Data) await(PoTeApp.getSingleton(KelaCard.class).fetchKelaCard(id));
        assertNotNull(saved.getImageIds().get(0));
        assertNotNull(saved.getImageIds().get(1));
        FamilyMemberDetailsActivity details = openDetails(detailsIntent);
        waitUntil(() -> kelaStatus(details).equals(details.getString(R.string.fmd_kela_card_button)));
    }

    @Test
    public void unreadableKelaCardPictureShowsTheErrorAndEndsTheWait() throws Exception {
        logIn();
        String id = addChild("Ella").getStringExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID);
        KelaCardDetailsActivity card = Robolectric.buildActivity(KelaCardDetailsActivity.class,
                new Intent().putExtra(FamilyMemberDetailsActivity.EXTRA_CHILD_ID, id)).setup().get();

        card.findViewById(R.id.kela_card_front).performClick();
        shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("no-such-picture.png"))));

        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(card.getString(R.string.kela_card_error), messageOf((AlertDialog) ShadowDialog.getLatestDialog()));
        // A null overlayView field shows the screen removed its overlay once the error appeared.
        assertNull(ReflectionHelpers.getField(card, "overlayView"));
    }
}

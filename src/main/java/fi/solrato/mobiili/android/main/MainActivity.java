package fi.solrato.mobiili.android.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;
import app.conversations.ConversationListAdapter;
import app.util.LocaleUtils;
import app.util.PrefsStore;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.conversations.requests.ConversationList;
import fi.solrato.mobiili.android.firebase.MessagingService;
import fi.solrato.mobiili.android.frontpage.HelpActivity;
import fi.solrato.mobiili.android.login.LoginActivity;
import fi.solrato.mobiili.android.main.requests.Motds;
import fi.solrato.mobiili.android.session.Session;
import fi.solrato.mobiili.android.treatment.ChatActivity;
import fi.solrato.mobiili.android.treatment.ChatTaskModel;
import fi.solrato.mobiili.android.userinformation.AddFamilyMemberActivity;
import fi.solrato.mobiili.android.userinformation.ChangeLanguageActivity;
import fi.solrato.mobiili.android.userinformation.ChangePinActivity;
import fi.solrato.mobiili.android.userinformation.FingerprintPostEnableActivity;
import fi.solrato.mobiili.android.userinformation.InsuranceDetailsActivity;
import fi.solrato.mobiili.android.userinformation.OwnInfoEditActivity;
import fi.solrato.mobiili.android.userinformation.UsageTermsActivity;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import fragments.ChatPromptFragment;
import fragments.HelpTermsFragment;

import operation.ResultCallback;

/**
 * The launcher: the front page for a new user; a registered user who is not logged in is sent to
 * the login screen. A logged-in user gets the home page: the chat prompt, the conversations and
 * the settings entries in the menu, with the notification info once and the messages of the day
 * while one is unseen.
 */
public class MainActivity extends BaseActivity {
    private ConversationListAdapter conversations;
    private Locale locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locale = LocaleUtils.getCurrentLocale();
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        conversations = new ConversationListAdapter(this, this::openConversation);
        RecyclerView list = findViewById(R.id.main_conversations);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(conversations);
        if (savedInstanceState == null && PoTeApp.getSingleton(Session.class).isLoggedIn()) {
            showInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!locale.equals(LocaleUtils.getCurrentLocale())) {
            recreate();
            return;
        }
        route();
    }

    @Override
    public boolean onEvent(EventQueue.Event event) {
        if (event instanceof Session.LoggedOutEvent || event instanceof MessagingService.IncomingMessageEvent) {
            route();
        }
        return super.onEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return PoTeApp.getSingleton(Session.class).isLoggedIn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_own_details) {
            startActivity(new Intent(this, OwnInfoEditActivity.class));
        } else if (item.getItemId() == R.id.main_add_family_member) {
            startActivity(new Intent(this, AddFamilyMemberActivity.class));
        } else if (item.getItemId() == R.id.main_language) {
            startActivity(new Intent(this, ChangeLanguageActivity.class));
        } else if (item.getItemId() == R.id.main_pin) {
            startActivity(new Intent(this, ChangePinActivity.class));
        } else if (item.getItemId() == R.id.main_fingerprint) {
            startActivity(new Intent(this, FingerprintPostEnableActivity.class));
        } else if (item.getItemId() == R.id.main_insurance) {
            startActivity(new Intent(this, InsuranceDetailsActivity.class));
        } else if (item.getItemId() == R.id.main_usage_terms) {
            startActivity(new Intent(this, UsageTermsActivity.class));
        } else if (item.getItemId() == R.id.main_help) {
            startActivity(new Intent(this, HelpActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void route() {
        if (!PrefsStore.getBooleanPref("registration_done_2")) {
            show(new HelpTermsFragment());
        } else if (!PoTeApp.getSingleton(Session.class).isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            show(new ChatPromptFragment());
            invalidateOptionsMenu();
            PoTeApp.getSingleton(ConversationList.class).prepare().subscribe(new ResultCallback<List<ConversationList.Conversation>>() {
                @Override
                public void onSuccess(List<ConversationList.Conversation> all) {
                    Map<Boolean, List<ConversationList.Conversation>> byUnread = all.stream()
                            .collect(Collectors.partitioningBy(ConversationList.Conversation::isUnread));
                    conversations.setConversations(byUnread.get(true), byUnread.get(false));
                }
            });
        }
    }

    private void show(Fragment page) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (current == null || current.getClass() != page.getClass()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, page).commit();
        }
    }

    /** The notification info the first time; the messages of the day while one is unseen. */
    private void showInfo() {
        if (!PrefsStore.getBooleanPref(NotificationActivity.NOTIFICATION_INFO_SHOWN_KEY)) {
            PrefsStore.putBoolean(NotificationActivity.NOTIFICATION_INFO_SHOWN_KEY, true);
            startActivity(new Intent(this, NotificationActivity.class));
        }
        PoTeApp.getSingleton(Motds.class).requestMotds().subscribe(new ResultCallback<List<Motds.Motd>>() {
            @Override
            public void onSuccess(List<Motds.Motd> motds) {
                List<?> shown = PrefsStore.readObjectPref(MotdActivity.MOTDS_SHOWN_KEY, List.class);
                if (motds.stream().anyMatch(motd -> shown == null || !shown.contains(motd.getId()))) {
                    startActivity(new Intent(MainActivity.this, MotdActivity.class));
                }
            }
        });
    }

    private void openConversation(int position, Object conversation) {
        PoTeApp.getSingleton(ChatTaskModel.class).reset((ConversationList.Conversation) conversation);
        startActivity(new Intent(this, ChatActivity.class));
    }

    @Override
    protected boolean shouldSkipLoginCheck() {
        return true;
    }
}

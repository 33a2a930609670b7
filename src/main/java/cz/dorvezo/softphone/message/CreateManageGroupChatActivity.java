/*
 * Reads a name and a comma-separated member list only when the create button is pressed, then
 * checks them together with the default messaging account. A complete set becomes a
 * GroupChatMetadata and goes to the engine's group management. The result comes back through a
 * callback, and its handling runs on the UI thread. An empty stream key there is a failure and
 * shows a toast. Otherwise the new conversation opens and this form closes.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.messaging.GroupChatMetadata;
import cz.dorvezo.softphone.app.SoftphoneActivity;

/**
 * Creates a group chat from a name and the members' numbers (comma separated) through the
 * default messaging account, then opens the new conversation.
 */
public class CreateManageGroupChatActivity extends SoftphoneActivity {

    private static final Log LOG = new Log(CreateManageGroupChatActivity.class);

    private EditText mNameField;
    private EditText mMembersField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_group_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up arrow is enabled only when the toolbar
        // actually became the action bar.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.new_group);
        mNameField = findViewById(R.id.group_name);
        mMembersField = findViewById(R.id.group_members);
        findViewById(R.id.create_group_button).setOnClickListener(v -> createGroup());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this screen, which returns to whatever launched it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createGroup() {
        String name = mNameField.getText().toString().trim();
        List<StreamParty> members = new ArrayList<>();
        // Splitting " 123, ,456," gives " 123", " " and "456", because split drops the trailing
        // empty piece. Blank pieces are skipped and the rest are trimmed, so two members result.
        // Duplicate numbers are kept as typed.
        for (String number : mMembersField.getText().toString().split(",")) {
            if (!number.trim().isEmpty())
                members.add(new StreamParty(number.trim()));
        }
        String accountId = MessageUtil.getDefaultMessagingAccountId();
        // All three inputs must be present before any request is made. An empty name, no usable
        // numbers and no messaging account each end in the same toast.
        if (TextUtils.isEmpty(name) || members.isEmpty() || accountId == null) {
            Toast.makeText(this, R.string.group_chat_incomplete, Toast.LENGTH_LONG).show();
            return;
        }
        GroupChatMetadata metadata = new GroupChatMetadata(name, members.toArray(new StreamParty[0]));
        // The callback's work is wrapped in runOnUiThread, so toasts and the activity start happen
        // on the UI thread whichever thread reports the result.
        Instance.GroupManagement.createGroupChat(accountId, metadata, (requestId, streamKey) -> runOnUiThread(() -> {
            if (TextUtils.isEmpty(streamKey)) {
                LOG.warning("group chat request " + requestId + " failed");
                Toast.makeText(this, R.string.group_chat_failed, Toast.LENGTH_LONG).show();
                return;
            }
            // On success the new stream key goes to the conversation screen and this form
            // finishes, so pressing back from the chat skips the form.
            startActivity(new Intent(this, MessageDetailActivity.class)
                    .putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, streamKey));
            finish();
        }));
    }
}

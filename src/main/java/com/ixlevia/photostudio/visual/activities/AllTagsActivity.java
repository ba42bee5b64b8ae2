/*
 * Hosts TagsFragment and relays a pack choice to its caller. The fragment is added only once, and
 * an OK result carrying "id" from a screen started here is copied into this activity's result
 * before it closes.
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixlevia.photostudio.visual.dialogs.TagsFragment;
import com.ixlevia.res.R;

/**
 * Every pack tag (TagsFragment); a pack chosen on a tag's screen comes back to the caller as "id".
 */
public class AllTagsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_tags_activity);

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            boolean showContinueActions = getIntent().getBooleanExtra("SHOW_PACK_CONTINUE_ACTIONS", false);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tags_fragment_container, TagsFragment.newInstance(showContinueActions))
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TagPackagesActivity answers with the chosen pack's "id"; it is passed on to the caller.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("id")) {
            Intent result = new Intent();
            // getIntExtra gives -1 if the extra is not an int.
            result.putExtra("id", data.getIntExtra("id", -1));
            setResult(RESULT_OK, result);
            // Closes at once so the choice goes straight back; results without an id leave this
            // screen open.
            finish();
        }
    }
}

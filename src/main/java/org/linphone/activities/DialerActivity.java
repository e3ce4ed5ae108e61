package org.linphone.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.linphone.navigation.ChangePinActivity;
import org.linphone.navigation.ContactsFragment;
import org.linphone.navigation.DialerFragment;
import org.mlimox.R;

/**
 * Main screen: the credit toolbar above a pager with the dialer (page 0) and the call history
 * (page 1).
 */
public class DialerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ViewPager pager = findViewById(R.id.pager);
        // The legacy adapter takes the framework FragmentManager, so both pages are
        // android.app.Fragment.
        pager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Called only for pages the pager has not built yet. Every position other than 0
                // gets the call history page.
                if (position == 0) {
                    return new DialerFragment();
                }
                return new ContactsFragment();
            }

            @Override
            public int getCount() {
                // Must match the positions getItem handles; a third page would also be a
                // ContactsFragment.
                return 2;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dialer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.change_pin) {
            // ChangePinActivity's back opens a new dialer, so this one is closed.
            startActivity(new Intent(this, ChangePinActivity.class));
            finish();
            // Handled here, so the change-PIN item never reaches super.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

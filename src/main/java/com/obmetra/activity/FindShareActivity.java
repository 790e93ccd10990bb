/*
 * Hosts FindShareFragment as the whole content view.
 */
package com.obmetra.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.baixun.carslocation.R;
import com.obmetra.fragment.FindShareFragment;

//货主的货源共享页面，与司机的发现页相同
public class FindShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.find_share);
        // The fragment is added only on first creation. After a recreate, the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new FindShareFragment()).commit();
        }
    }
}

/*
 * Hosts a bottom navigation bar and swaps one fragment at a time into frame_layout. At start it
 * reads the "index" extra to pick the first fragment and the checked menu item; index 100 also
 * reads the "exam" and "date" extras for the profile fragment. Opening the scan tab first asks for
 * camera permission, and the answer comes back in onRequestPermissionsResult. The system back
 * press does nothing here, so detail fragments call goBackOnBackKey to route the back key to
 * onBackPressedCustom.
 */
package tellavan.milklab.com.tellavan_pt;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class TabActivity extends AppCompatActivity {

    public void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 must match the case handled in onRequestPermissionsResult; the
            // request runs asynchronously, so this method returns before the user answers.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted, so it is treated
                // like a denial; a grant needs no further action, and a denial only shows a toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "É necessário acesso à câmera para usar o serviço.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    /**
     * Left empty so the system back press is swallowed; leaving is only possible through
     * onBackPressedCustom.
     */
    @Override
    public void onBackPressed() {
    }

    public void onBackPressedCustom() {
        // Runs the inherited back behaviour, skipping the empty override above.
        super.onBackPressed();
    }

    /**
     * For a detail fragment's view: it takes the focus, and the back key goes back with
     * onBackPressedCustom, since onBackPressed does nothing here.
     */
    static void goBackOnBackKey(final Fragment fragment, View view) {
        // Without focus in touch mode the view would not receive key events, so the listener would
        // never fire.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is checked, so the matching ACTION_UP does not trigger a second
                // back step.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((TabActivity) fragment.getActivity()).onBackPressedCustom();
                }
                // Returning false leaves the event unconsumed, so other handlers still see it.
                return false;
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);


        // With no extras, tabIndex stays -1; a missing "index" key gives 0. Neither value matches
        // a branch below, so an empty transaction is committed.
        int tabIndex=-1;
        String examId="";
        String examDate="";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            tabIndex= bundle.getInt("index");
            if (tabIndex == 100) {
                examId=bundle.getString("exam");
                examDate=bundle.getString("date");
            }
        }

        BottomNavigationView navigation = findViewById(R.id.navigation);
        BottomNavigationViewHelper.disableShiftMode(navigation);
            navigation.setOnNavigationItemSelectedListener(
                    new BottomNavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                            Fragment selectedFragment = null;
                            switch (item.getItemId()) {
                                case R.id.action_calendar:
                                    selectedFragment = FragmentCalendar.newInstance();
                                    break;
                                case R.id.action_scan:
                                    // The permission prompt is asynchronous, so the scan fragment
                                    // is shown before the user has answered.
                                    checkCameraPermission();
                                    selectedFragment = FragmentScan.newInstance();
                                    break;
                                case R.id.action_wiki:
                                    selectedFragment = FragmentWiki.newInstance();
                                    break;
                                case R.id.action_promotion:
                                    selectedFragment = FragmentPromotion.newInstance();
                                    break;
                                case R.id.action_profile:
                                    // The profile item opens MenuActivity instead of a fragment.
                                    // Returning true early leaves the frame unchanged while the
                                    // item still shows as selected.
                                    Intent myIntent = new Intent(TabActivity.this, MenuActivity.class);
                                    TabActivity.this.startActivity(myIntent);

                                    return true;
                            }
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.frame_layout, selectedFragment);
                            transaction.commit();

                            return true;
                        }
                    }
            );
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(tabIndex==1) { transaction.replace(R.id.frame_layout, FragmentWiki.newInstance());
            navigation.getMenu().findItem(R.id.action_wiki).setChecked(true);
        }
        if(tabIndex==2) { transaction.replace(R.id.frame_layout, FragmentCalendar.newInstance());
            navigation.getMenu().findItem(R.id.action_calendar).setChecked(true);
        }


        if(tabIndex==3) {
            // The three profile cases differ only in their arguments: 3 gives (false, "", ""), 99
            // gives (true, "", "") and 100 gives (true, exam, date).
            transaction.replace(R.id.frame_layout, FragmentProfile.newInstance(false,"",""));
            navigation.getMenu().findItem(R.id.action_profile).setChecked(true);
        }
        if(tabIndex==99) {
            transaction.replace(R.id.frame_layout, FragmentProfile.newInstance(true, "",""));
            navigation.getMenu().findItem(R.id.action_profile).setChecked(true);
        }
        if(tabIndex==100) {
            transaction.replace(R.id.frame_layout, FragmentProfile.newInstance(true,examId,examDate ));
            navigation.getMenu().findItem(R.id.action_profile).setChecked(true);
        }
        if(tabIndex==4) { transaction.replace(R.id.frame_layout, FragmentPromotion.newInstance());
            navigation.getMenu().findItem(R.id.action_promotion).setChecked(true);
        } if(tabIndex==5) {
            checkCameraPermission();
            transaction.replace(R.id.frame_layout, FragmentScan.newInstance());
            navigation.getMenu().findItem(R.id.action_scan).setChecked(true);
        }

        transaction.commit();

    }

}

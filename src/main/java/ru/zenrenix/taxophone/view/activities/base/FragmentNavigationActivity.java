/*
 * Replaces the fragment in a container with the custom enter and exit animations. It either
 * commits immediately without history, or pushes the change onto the back stack and then runs
 * pending transactions so the new fragment is in place when the method returns.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class FragmentNavigationActivity extends BaseFragmentActivity
{
    protected void replaceFragment(int layoutId, androidx.fragment.app.Fragment fragment, boolean addToBackStack)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);

        transaction.replace(layoutId, fragment);

        // commitNow cannot be combined with addToBackStack, so the synchronous commit is used only
        // in the branch that keeps no history.
        if (!addToBackStack)
        {
            transaction.commitNow();
        }
        else
        {
            transaction.addToBackStack((String) null);
            // If commit throws IllegalStateException, the method falls back to
            // commitAllowingStateLoss.
            try
            {
                transaction.commit();
            }
            catch (IllegalStateException e)
            {
                transaction.commitAllowingStateLoss();
            }
            // Runs the queued transaction at once, so that both branches leave the new fragment
            // attached when the method returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }
}

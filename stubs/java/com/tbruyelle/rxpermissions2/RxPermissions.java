// Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions), written from this project's callers.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.SingleSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private final PermissionsFragment fragment;

    public RxPermissions(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        PermissionsFragment found = (PermissionsFragment) fragmentManager.findFragmentByTag(TAG);
        if (found == null) {
            found = new PermissionsFragment();
            fragmentManager.beginTransaction().add(found, TAG).commitNow();
        }
        fragment = found;
    }

    /**
     * Emits one Boolean: true only if every permission is granted.
     */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions)
                .all(permission -> permission.granted)
                .toObservable();
    }

    /**
     * Emits one Permission per name, in the given order, once the user has answered.
     */
    public Observable<Permission> requestEach(String... permissions) {
        // No names at all give a stream that completes with no Permission, and request then emits
        // true. The library instead throws IllegalArgumentException when no permission is given.
        return Observable.defer(() -> fragment.request(permissions))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    public static class PermissionsFragment extends Fragment {
        private static final int REQUEST_CODE = 42;

        private final Map<String, SingleSubject<Permission>> pending = new HashMap<>();

        Observable<Permission> request(String... permissions) {
            List<Observable<Permission>> results = new ArrayList<>();
            List<String> toRequest = new ArrayList<>();
            for (String name : permissions) {
                if (ContextCompat.checkSelfPermission(requireContext(), name) == PackageManager.PERMISSION_GRANTED) {
                    results.add(Observable.just(new Permission(name, true, false)));
                    continue;
                }
                SingleSubject<Permission> subject = pending.get(name);
                if (subject == null) {
                    subject = SingleSubject.create();
                    pending.put(name, subject);
                    toRequest.add(name);
                }
                results.add(subject.toObservable());
            }
            if (!toRequest.isEmpty()) {
                requestPermissions(toRequest.toArray(new String[0]), REQUEST_CODE);
            }
            return Observable.concat(results);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            if (permissions.length == 0) {
                // A cancelled request reports no names: every pending permission counts as denied.
                permissions = pending.keySet().toArray(new String[0]);
            }
            for (int i = 0; i < permissions.length; i++) {
                SingleSubject<Permission> subject = pending.remove(permissions[i]);
                if (subject == null) {
                    continue;
                }
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                subject.onSuccess(new Permission(permissions[i], granted, shouldShowRequestPermissionRationale(permissions[i])));
            }
        }
    }
}

/*
 * Wraps RxPermissions so that subclasses can request location, storage or contacts permissions as
 * observables. Each result passes through a side effect that shows a toast when a permission is
 * denied. The toast text differs for a plain denial and for "never ask again", and it is formatted
 * with the app name. share() lets several subscribers observe one request.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import ru.zenrenix.taxophone.R;

@SuppressLint("Registered")
public class PermissionsActivity extends MenuActivity {
    /**
     * Created in onCreate, so the request methods must be called only after onCreate.
     */
    private RxPermissions permissions;

    /**
     * Granted permissions show nothing. Since fine and coarse location are checked separately,
     * denying both can show two toasts.
     */
    private void setMode(Permission permission) {
        if (permission.granted) {
            return;
        }

        int stringId;
        Object[] arguments;

        // A true rationale flag means the user denied but can still be asked, which shows the
        // plain "denied" text. False after a denial means "never ask again" was chosen.
        if (permission.shouldShowRequestPermissionRationale) {
            stringId = R.string.activity_permissions_location_denied;
            arguments = new Object[]{getString(R.string.app_name)};
        } else {
            stringId = R.string.activity_permissions_location_never_ask_again;
            arguments = new Object[]{getString(R.string.app_name)};
        }

        Toast.makeText(this, getString(stringId, arguments), Toast.LENGTH_SHORT).show();
    }

    /**
     * The argument is the combined grant result from request(), so true means granted and nothing
     * is shown. Without a per-permission object, the rationale flag is read directly from
     * ActivityCompat.
     */
    private void showContactsPermissionDenied(boolean askAgain) {
        if (askAgain) {
            return;
        }

        int stringId;
        Object[] arguments;

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_CONTACTS)) {
            stringId = R.string.activity_permissions_contacts_denied;
            arguments = new Object[]{getString(R.string.app_name)};

        } else {
            stringId = R.string.activity_permissions_contacts_never_ask_again;
            arguments = new Object[]{getString(R.string.app_name)};
        }

        Toast.makeText(this, getString(stringId, arguments), Toast.LENGTH_LONG).show();
    }

    /**
     * Same logic as setMode, with the storage strings.
     */
    private void showStoragePermissionMessage(Permission permission) {
        if (permission.granted) {
            return;
        }

        int stringId;
        Object[] arguments;

        if (permission.shouldShowRequestPermissionRationale) {
            stringId = R.string.activity_permissions_storage_denied;
            arguments = new Object[]{getString(R.string.app_name)};
        } else {
            stringId = R.string.activity_permissions_storage_never_ask_again;
            arguments = new Object[]{getString(R.string.app_name)};
        }

        Toast.makeText(this, getString(stringId, arguments), Toast.LENGTH_SHORT).show();
    }

    /**
     * requestEach emits one Permission per name, four in all. handlePermissionResult sends
     * location and storage results to their own toast helpers.
     */
    protected Observable<Permission> requestLocationAndStoragePermissions() {
        return permissions
                .requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .doOnNext(this::handlePermissionResult)
                .share();
    }

    /**
     * Emits one result each for fine and coarse location. LocationBaseActivity goes on only for a
     * granted result, and checks fine location itself afterwards.
     */
    protected Observable<Permission> requestLocationPermissions() {
        return permissions
                .requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .doOnNext(this::handleLocationPermission)
                .share();
    }

    /**
     * request emits a single Boolean that is true only when READ_CONTACTS is granted.
     */
    public Observable<Boolean> requestContactsPermission() {
        return permissions
                .request(Manifest.permission.READ_CONTACTS)
                .doOnNext(this::showContactsPermissionDenied)
                .share();
    }

    /**
     * Declared to throw Exception so that it can be used as an RxJava Consumer in doOnNext.
     */
    private void handleLocationPermission(Permission permission) throws Exception {
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            setMode(permission);
        }
    }

    /**
     * Names outside the four requested ones are ignored.
     */
    private void handlePermissionResult(Permission permission) throws Exception {
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            setMode(permission);
        } else if (permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showStoragePermissionMessage(permission);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = new RxPermissions(this);
    }
}

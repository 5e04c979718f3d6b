/*
 * Repeatedly spawns expanding, fading wave views inside a container while started. start
 * subscribes an RxJava interval whose ticks, delivered on the Android main thread, each add one
 * wave at once and a second one 400 ms later. Every wave grows in width and height from 0 to 1000
 * while fading out over 7 s and is removed from the container when its height animation ends. stop
 * disposes every pending subscription through the shared CompositeDisposable.
 */
package ru.zenrenix.taxophone.animation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

public class RippleAnimator {

    private Flowable<Long> repeatObservable;
    /**
     * Holds the interval and any pending 400 ms timers so stop can cancel them together; clear
     * leaves it usable for a later start.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private ViewGroup container;

    RippleAnimator(ViewGroup container) {
        this.container = container;
    }

    private void removeWave(View toRemove){
        container.removeView(toRemove);
    }

    public void start(){
        // The first tick arrives 3700 ms after start. Calling start again without stop adds a
        // second interval.
        repeatObservable = Flowable.interval(3700, TimeUnit.MILLISECONDS)
                .onBackpressureBuffer()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        io.reactivex.disposables.Disposable disposable = repeatObservable.subscribe(this::onRepeat, RippleAnimator::logError);
        disposables.add(disposable);
    }

    private void onRepeat(Long aLong) throws Exception {
        addWave();
        // One-element holder so the completion lambda can reach a disposable that exists only
        // after subscribe returns; on completion it is deleted from the set without being
        // disposed, so finished timers do not pile up.
        io.reactivex.disposables.Disposable[] disposable = new io.reactivex.disposables.Disposable[1];
        disposable[0] = Flowable.timer(400, TimeUnit.MILLISECONDS)
                .onBackpressureBuffer()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onDelayedTick, RippleAnimator::logDelayedError, () -> disposables.delete(disposable[0]));
        disposables.add(disposable[0]);
    }

    private void onDelayedTick(Long aLong) throws Exception {
        addWave();
    }

    private void addWave(){
        View newWave = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_animation_ripple_wave, container,false);
        container.addView(newWave);
        // With a 7000 ms life and a 3700 ms period, waves from consecutive ticks overlap on
        // screen.
        PropertyAnimator heightAnimator = ViewAnimations.createPropertyAnimator(newWave, ViewAnimations.ViewProperty.HEIGHT, 0, 1000,7000);
        PropertyAnimator widthAnimator = ViewAnimations.createPropertyAnimator(newWave, ViewAnimations.ViewProperty.WIDTH, 0, 1000,7000);
        PropertyAnimator alphaAnimator = ViewAnimations.createPropertyAnimator(newWave, ViewAnimations.ViewProperty.ALPHA, 1, 0, 7000);
        heightAnimator.setEndCallback(() -> removeWave(newWave));
        heightAnimator.playForward();
        widthAnimator.playForward();
        alphaAnimator.playForward();
    }

    public void stop(){
        // Waves already added are not removed here; they are left to their own animations, whose
        // height end removes them.
        disposables.clear();
        if (repeatObservable != null) {
            repeatObservable = null;
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private static void logDelayedError(Throwable error) throws Exception{
        ErrorLogger.getInstance().logError(error);
    }
}

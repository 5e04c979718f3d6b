package ru.zenrenix.taxophone.animation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.e_2;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

/**
 * Adds expanding, fading wave views to container until stop() is called.
 */
public class RippleAnimator {

    private e_2<Long> repeatObservable;
    private io.reactivex.a.a_2 disposables = new io.reactivex.a.a_2();
    private ViewGroup container;

    RippleAnimator(ViewGroup container) {
        this.container = container;
    }

    private void removeWave(View toRemove){
        container.removeView(toRemove);
    }

    /**
     * Each call adds another subscription. Calling start twice without stop doubles the waves.
     */
    public void start(){
        repeatObservable = e_2.a(3700, TimeUnit.MILLISECONDS)
                .d()
                .a(io.reactivex.android.b.a_2.a());
        io.reactivex.a.b_2 disposable = repeatObservable.a(this::onRepeat, RippleAnimator::logError);
        disposables.a(disposable);
    }

    /**
     * Adds one wave now, plus one more through onDelayedTick for each emission of the 400 ms
     * source.
     */
    private void onRepeat(Long aLong) throws Exception {
        addWave();
        io.reactivex.a.b_2 disposable = e_2.b(400, TimeUnit.MILLISECONDS)
                .d()
                .a(io.reactivex.android.b.a_2.a())
                .a(this::onDelayedTick, RippleAnimator::logDelayedError);
        disposables.a(disposable);
    }

    private void onDelayedTick(Long aLong) throws Exception {
        addWave();
    }

    /**
     * Each wave grows from 0 to 1000 px on both axes while fading from 1 to 0 over 7000 ms. It is
     * removed when its height animation ends.
     */
    private void addWave(){
        View newWave = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_animation_ripple_wave, container,false);
        container.addView(newWave);
        PropertyAnimator heightAnimator = ViewAnimations.createPropertyAnimator(newWave, ViewAnimations.ViewProperty.HEIGHT, 0, 1000,7000);
        PropertyAnimator widthAnimator = ViewAnimations.createPropertyAnimator(newWave, ViewAnimations.ViewProperty.WIDTH, 0, 1000,7000);
        PropertyAnimator alphaAnimator = ViewAnimations.createPropertyAnimator(newWave, ViewAnimations.ViewProperty.ALPHA, 1, 0, 7000);
        heightAnimator.setEndCallback(() -> removeWave(newWave));
        heightAnimator.playForward();
        widthAnimator.playForward();
        alphaAnimator.playForward();
    }

    /**
     * Waves already in the container are not touched here. They leave through their own end
     * callbacks.
     */
    public void stop(){
        disposables.c();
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

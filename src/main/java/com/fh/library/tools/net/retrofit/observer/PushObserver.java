package com.fh.library.tools.net.retrofit.observer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer of pushRecord's posts: subclasses take onNext and onError.
 */
public abstract class PushObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onComplete() {
    }
}

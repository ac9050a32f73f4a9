package com.fh.library.tools.net.retrofit.observer;

import com.fh.library.tools.log.Lg;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Base observer of the library's requests: subclasses take onNext, and call super.onError after
 * their own handling.
 */
public abstract class RootObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
        Lg.e("FhAdvertLib", "[net] request failed: " + e);
    }

    @Override
    public void onComplete() {
    }
}

package com.elmeto.cowgirl.rx.operators;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Retry handler that resubscribes after a fixed delay while the error has the expected type.
 *
 */
public class RetryWithDelay implements Function<Flowable<? extends Throwable>, Flowable<?>> {

  /**
   * Counts failures across every subscription of this instance and is never reset, so one instance
   * should serve one retry chain only.
   */
  private int attempts;
  private final int maxTries;
  private final int delayMillis;
  private Class<? extends Throwable> errorType;

  /**
   * The constructor of <b>RetryWithDelay</b>.
   *
   * @param delayMillis the delay in milliseconds before retrying the source.
   * @param maxTries the maximum number of tries allowed.
   * @param errorType the {@link java.lang.Throwable} type we expect in error cases.
   */
  public RetryWithDelay(int maxTries, int delayMillis, Class<? extends Throwable> errorType) {
    this.maxTries = maxTries;
    this.delayMillis = delayMillis;
    this.errorType = errorType;
    this.attempts = 0;
  }

  @Override
  public Flowable<?> apply(Flowable<? extends Throwable> errors) {
    return errors.flatMap((error) -> {
        final Flowable<Long> delay;

        // The counter is bumped before the comparison, so maxTries 3 allows two delayed retries;
        // the third failure, or any error of another type, is re-raised.
        if (++attempts < maxTries && errorType.isInstance(error)) {
          Timber.d("Catched a %s, delaying for %d ms. Try: %d", error.getClass().getName(), delayMillis, attempts);
          delay = Flowable.timer(delayMillis, TimeUnit.MILLISECONDS);
        } else {
          delay = Flowable.error(error); // reraise
        }

        return delay;
    });
  }
}

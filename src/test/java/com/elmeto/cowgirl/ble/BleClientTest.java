/*
 * Checks two parts of the Bluetooth layer: how CowgirlBleClient's error handler treats a lost
 * connection, and which errors RetryWithDelay retries.
 */
package com.elmeto.cowgirl.ble;

import static org.junit.Assert.assertEquals;

import com.annimon.stream.Optional;
import com.elmeto.cowgirl.device.DeviceStandIn;
import com.elmeto.cowgirl.rx.operators.RetryWithDelay;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble.exceptions.BleGattCharacteristicException;

import io.reactivex.Completable;
import io.reactivex.Single;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {

    @Test
    public void errorHandlerSwallowsADisconnectButPassesOnOtherErrors() {
        CowgirlBleClient client = new CowgirlBleClient(RuntimeEnvironment.getApplication());
        // A proxy whose every method returns null serves as the connection; it only has to be
        // present in the client's connection subject.
        RxBleConnection connection = (RxBleConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RxBleConnection.class}, (proxy, method, args) -> null);
        client.connectionSubject.onNext(Optional.of(connection));
        // A BleDisconnectedException completes the stream instead of failing it. Afterwards the
        // client reports that it is neither connected nor connecting.
        Completable.error(new BleDisconnectedException(DeviceStandIn.ADDRESS))
                .compose(client.errorHandler())
                .test()
                .assertComplete();
        client.isConnected(null).test().assertValue(false);
        client.isConnecting().test().assertValue(false);

        IOException other = new IOException("other");
        // Any other error passes through unchanged.
        Completable.error(other).compose(client.errorHandler()).test().assertError(other);
    }

    @Test
    public void retryWithDelayRetriesOnlyItsErrorType() {
        AtomicInteger tries = new AtomicInteger();
        IOException other = new IOException("other");
        // The first try fails with the retried type, and the second fails with an IOException,
        // which is not retried. So with up to 3 retries and a delay of 10, exactly 2 tries happen,
        // and the IOException ends the stream.
        Single.error(() -> tries.incrementAndGet() == 1 ? new BleGattCharacteristicException(null, null, 0, null) : other)
                .retryWhen(new RetryWithDelay(3, 10, BleGattCharacteristicException.class))
                .test()
                .awaitDone(5, TimeUnit.SECONDS)
                .assertError(other);
        assertEquals(2, tries.get());
    }
}

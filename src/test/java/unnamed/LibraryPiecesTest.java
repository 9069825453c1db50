/*
 * Tests small library classes the app uses: an Android keystore manager and its AES-GCM cipher, a
 * storage cipher that keeps its key in preferences, protobuf unknown-field parsing, sidecar
 * posture and features, root insets, event dispatch, key embedder replies, and several small
 * holders and wrappers. Each test builds its objects directly and checks them through their public
 * members.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import androidx.window.sidecar.SidecarDeviceState;
import androidx.window.sidecar.SidecarWindowLayoutInfo;

import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final byte[] pt = "secret".getBytes();

    @Test
    public void keystoreMakesKeyOnceAndItsAeadRoundTrips() throws Exception {
        // The AndroidKeyStore provider is swapped for DeviceKeyStoreProvider, so keys come from
        // that provider.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStoreProvider());
        String uri = "android-keystore://k";
        assertTrue(AndroidKeystoreManager.generateKeyIfNotExist(uri));
        // The key is made only the first time; the second call finds it and returns false.
        assertFalse(AndroidKeystoreManager.generateKeyIfNotExist(uri));
        var manager = new AndroidKeystoreManager();
        assertTrue(manager.containsKey(uri));
        AesGcmCipher aead = manager.getAead(uri);
        byte[] aad = {1}, ct = aead.encrypt(pt, aad);
        assertArrayEquals(pt, aead.decrypt(ct, aad));
        assertThrows(GeneralSecurityException.class, () -> aead.decrypt(ct, new byte[0]));
        ct[14] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> aead.decrypt(ct, aad));
        assertThrows(IllegalArgumentException.class, () -> manager.containsKey("k"));
    }

    @Test
    public void storageCipherKeepsItsKeyInPreferences() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        AesGcmCipher2 cipher = new AesGcmCipher2(app, new MethodCall("write", null));
        byte[] ct = cipher.encrypt(pt);
        // The key is saved under keyName in the package's default preferences file, so a second
        // instance built without a call decrypts with it, and one flipped bit makes decrypt throw.
        assertNotNull(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getString(cipher.keyName(), null));
        assertArrayEquals(pt, new AesGcmCipher2(app, null).decrypt(ct));
        ct[13] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> cipher.decrypt(ct));
    }

    /**
     * Turns int literals into bytes, wraps them in a reader and reads the first tag, since the
     * parse loop below expects a tag already read before each field.
     */
    private static ParseInput input(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        ParseInput in = new ParseInput(new CodedReader(b));
        in.readTag();
        return in;
    }

    @Test
    public void unknownFieldsParseEveryWireTypeAndGroups() throws Exception {
        ProtoMessage message = new ProtoMessage();
        UnknownFieldSet set = UnknownFieldsUtil.getUnknownFields(message);
        // getUnknownFields hands back the message's own set, and the shared EMPTY set refuses
        // additions.
        assertSame(set, message.unknownFields);
        assertThrows(UnsupportedOperationException.class, () -> UnknownFieldSet.EMPTY.addField(8, 1L));
        // Fields are parsed one after another until in.tag is Integer.MAX_VALUE or
        // parseUnknownField returns false; the assertions expect it to stop with in.tag at 0x3c.
        var in = input(0x08, 0x96, 0x01, 0x11, 1, 0, 0, 0, 0, 0, 0, 0x80, 0x1a, 2, 'h', 'i',
                0x23, 0x28, 7, 0x24, 0x35, 2, 1, 0, 0, 0x3c, 0x08, 1);
        while (in.tag != Integer.MAX_VALUE && UnknownFieldsUtil.parseUnknownField(set, in)) in.readTag();
        assertEquals(0x3c, in.tag);
        // Five fields are collected in order: a varint 150, a 64-bit value, the bytes hi, a group
        // held as its own immutable set with one field, and a 32-bit value 258.
        assertArrayEquals(new int[] {8, 17, 26, 35, 53}, Arrays.copyOf(set.tags, set.count));
        assertEquals(150L, set.values[0]);
        assertEquals(0x8000000000000001L, set.values[1]);
        assertEquals(ByteString.copyFromUtf8("hi"), set.values[2]);
        UnknownFieldSet group = (UnknownFieldSet) set.values[3];
        assertFalse(group.isMutable);
        assertEquals(40, group.tags[0]);
        assertEquals(7L, group.values[0]);
        assertEquals(258, set.values[4]);
        // Each malformed input must throw InvalidProtocolException when parsed into a fresh set.
        for (ParseInput bad : new ParseInput[] {input(0x0e, 0), input(0x0f, 0), input(0x23, 0x2c), input(0x23), input(0x11, 1)})
            assertThrows(InvalidProtocolException.class, () -> UnknownFieldsUtil.parseUnknownField(UnknownFieldSet.create(), bad));
    }

    @Test
    public void sidecarPostureAndFeatures() {
        var state = new SidecarDeviceState();
        SidecarCompat.writePosture(state, 3);
        // Posture 3 reads back as written, and 7 is normalized to 0.
        assertEquals(3, SidecarCompat.normalizePosture(state));
        SidecarCompat.writePosture(state, 7);
        assertEquals(0, SidecarCompat.normalizePosture(state));
        var info = new SidecarWindowLayoutInfo();
        // Missing display features read as an empty list; features that are set come back as the
        // same list object.
        assertEquals(List.of(), SidecarCompat.readDisplayFeatures(info));
        info.displayFeatures = List.of("fold");
        assertSame(info.displayFeatures, SidecarCompat.readDisplayFeatures(info));
    }

    public static class Listening extends Activity implements ListenerProvider {
        EventListener listener;
        public EventListener getListener() { return listener; }
    }

    @Test
    public void rootInsetsEventsAndKeyReplies() {
        Listening activity = Robolectric.buildActivity(Listening.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        var insets = WindowInsetsUtil.getRootInsets(content);
        assertEquals(content.getRootWindowInsets(), insets.insets);
        assertSame(insets, insets.controller.insets);
        // getRootInsets wraps the root view's insets, its controller points back at the wrapper
        // and records the root bounds, and a view never attached gets null.
        assertEquals(content.getRootView().getWidth(), insets.controller.rootBounds.width());
        assertNull(WindowInsetsUtil.getRootInsets(new View(activity)));

        List<Object> got = new ArrayList<>();
        activity.listener = got::add;
        ActivityEvent event = new ActivityEvent() {};
        // dispatchEvent passes the event to the activity's listener, and a null event throws
        // NullPointerException.
        EventDispatcher.dispatchEvent(activity, event);
        assertThrows(NullPointerException.class, () -> EventDispatcher.dispatchEvent(activity, null));
        var handler = new KeyEmbedderReplyHandler(got::add);
        for (ByteBuffer reply : new ByteBuffer[] {ByteBuffer.wrap(new byte[] {2}), ByteBuffer.wrap(new byte[] {0}), ByteBuffer.allocate(0), null})
            handler.onReply(reply);
        // The replies {2}, {0}, empty and null become true, false, false and false, after the
        // dispatched event.
        assertEquals(List.of(event, true, false, false, false), got);
    }

    @Test
    public void smallPieces() {
        ProtoMessage message = new ProtoMessage();
        ResizableArray array = new ResizableArray(4), other = new ResizableArray(4);
        Entry entry = new Entry("a", 1);
        // Starting from capacity 4, setting index 5 gives size 8 and setting index 10 gives size
        // 11; reading index 20 past the end gives null.
        array.set(5, entry);
        other.set(10, entry);
        assertEquals(8, array.size());
        assertEquals(11, other.size());
        assertSame(entry, array.get(5));
        assertNull(array.get(20));

        var builder = new RegistryBuilder();
        builder.fourthMap.put("k", 1);
        var copy = new RegistryCopy(builder);
        builder.fourthMap.put("k", 2);
        // RegistryCopy copies fourthMap, so later changes to the builder don't reach it.
        assertEquals(Map.of("k", 1), copy.fourthMap);

        var strings = new StringIteratorWrapper();
        strings.delegate = List.of("x").iterator();
        assertEquals("x", strings.next());
        assertFalse(strings.hasNext());
        // The wrapper forwards next and hasNext to its delegate and refuses remove.
        assertThrows(UnsupportedOperationException.class, strings::remove);

        List<Object> causes = new ArrayList<>();
        CompletionCallback callback = causes::add;
        var completion = new UserSuppliedCompletionHandler(callback);
        Throwable cause = new Exception();
        completion.onFailure(cause);
        assertEquals(List.of(cause), causes);
        // The handler forwards the failure cause to the callback, and its toString names the
        // callback's simple class and the handler's hex address.
        assertEquals("InternalCompletionHandler.UserSupplied[" + callback.getClass().getSimpleName() + "@"
                + DebugStrings.hexAddress(completion) + "]", completion.toString());

        Dispatcher dispatcher = new Dispatcher();
        Job job = new Job() {};
        JobContext jobs = new JobContext(dispatcher, job);
        assertSame(job, jobs.getJob());
        assertSame(dispatcher, jobs.getDispatcher());

        var wrapper = new MessageWrapper(message);
        MessageWrapper twin = (MessageWrapper) wrapper.clone();
        // Cloning a MessageWrapper gives a new wrapper that shares the same message, and a
        // SharedContext clone shares its context in the same way.
        assertNotSame(wrapper, twin);
        assertSame(message, twin.getMessage());
        SharedContext shared = new SharedContext(message);
        assertSame(message, ((SharedContext) shared.clone()).getContext());
        assertEquals("Active", ActiveState.INSTANCE.toString());
    }
}

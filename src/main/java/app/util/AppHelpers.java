/*
 * Collects unrelated helpers: CIDR range arithmetic, URI list deserialization, emoji font provider
 * lookup, readable byte and duration text, an MD4-style digest, integer code conversions, system
 * bar and window helpers, and C-style byte escaping. Most are static and stand alone.
 * computeCidrBounds relies on padToLength to size its BigInteger results, and computeHash relies
 * on swapEndian for every word it reads or writes. computeCidrBounds keeps its parsed address and
 * prefix in static fields of p0_2, so each call replaces the values left by the previous one. The
 * one instance method with a body, enqueue, works only when the object is a WorkManagerImpl.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.emoji2.text.c_2;
import androidx.emoji2.text.q_2;
import androidx.emoji2.text.r_2;
import androidx.fragment.app.k_2;

import kotlin.collections.ArraysKt;

import com.google.android.gms.internal.play_billing.h0_2;
import com.google.android.gms.internal.play_billing.p0_2;

import androidx.core.view.WindowCompat;

import androidx.core.provider.FontRequest;

import hashing.BooleanOp;
import hashing.RoundFunction;

import insets.WindowInsetsHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import messages.Messages;

import androidx.core.util.Preconditions;

import kotlin.ranges.IntRange;

import rotation.RotationFunction;

import signatures.SignatureHelper;

import tasks.SettableFuture;

import work.Logger;
import work.StringFormat;
import work.UriEntry;
import work.UriList;
import work.WorkRequest;

import workimpl.WorkEnqueueState;
import workimpl.WorkManagerImpl;

import workutils.EnqueueRunnable;

/**
 * Abstract base that pairs static helpers with four abstract instance hooks, which subclasses
 * supply for input filters, status and navigation bar lightness, and a delay. enqueue casts this
 * to WorkManagerImpl, so calling it on any other subclass throws ClassCastException.
 */
public abstract class AppHelpers {
    /**
     * Parses a CIDR string into the shared address and prefix length state and
     * resolves the lower and upper bounding addresses of the network.
     */
    public static void computeCidrBounds(String cidr) throws UnknownHostException {
        // Filled with an all-ones mask of 4 or 16 bytes, chosen by the address family below.
        ByteBuffer subnetMaskBuffer;
        // Input without a slash is rejected before any parsing; a non-numeric prefix later fails
        // in Integer.parseInt with NumberFormatException.
        if (!cidr.contains("/")) {
            throw new IllegalArgumentException("not an valid CIDR format!");
        }
        String CIDR = cidr;
        if (CIDR.startsWith("/")) {
            CIDR = CIDR.substring(1);
        }
        int index = CIDR.indexOf("/");
        String address = CIDR.substring(0, index);
        String mask = CIDR.substring(index + 1);
        // InetAddress.getByName accepts literals directly but may perform a name lookup for host
        // names, which is one source of UnknownHostException.
        p0_2.b = InetAddress.getByName(address);
        p0_2.c = Integer.parseInt(mask);
        int length = p0_2.b.getAddress().length;
        // Any address that is not 4 bytes is treated as 16 bytes, the two lengths InetAddress
        // produces.
        int byteLength = length != 4 ? 16 : 4;
        if (length == 4) {
            subnetMaskBuffer = ByteBuffer.allocate(4).putInt(-1);
        } else {
            subnetMaskBuffer = ByteBuffer.allocate(16).putLong(-1L).putLong(-1L);
        }
        // The all-ones value as a positive BigInteger is 2^n - 1. not() gives -2^n, and an
        // arithmetic shift by the prefix gives -2^(n-prefix): ones in every network bit and zeros
        // in the n-prefix host bits. For n=32 and prefix 24 that is -256.
        BigInteger subnetMask = new BigInteger(1, subnetMaskBuffer.array()).not().shiftRight(p0_2.c);
        ByteBuffer wrap = ByteBuffer.wrap(p0_2.b.getAddress());
        BigInteger lowerBoundingAddress = new BigInteger(1, wrap.array()).and(subnetMask);
        BigInteger upperBoundingAddress = lowerBoundingAddress.add(subnetMask.not());
        // toByteArray may add a leading sign byte, giving five bytes when the top address byte is
        // 128 or more, or may drop leading zero bytes. Both results are therefore trimmed or
        // zero-padded back to the family length.
        byte[] lower = padToLength(byteLength, lowerBoundingAddress.toByteArray());
        byte[] upper = padToLength(byteLength, upperBoundingAddress.toByteArray());
        // getByAddress accepts only 4- or 16-byte arrays, which padToLength guarantees here.
        InetAddress.getByAddress(lower);
        InetAddress.getByAddress(upper);
    }

    public void enqueue(WorkRequest request) {
        WorkManagerImpl workManagerImpl = (WorkManagerImpl) this;
        // The single request is wrapped as a one-element list, the shape WorkEnqueueState takes.
        List singletonList = Collections.singletonList(request);
        if (singletonList.isEmpty()) {
            throw new IllegalArgumentException("enqueue needs at least one WorkRequest.");
        }
        WorkEnqueueState enqueueState = new WorkEnqueueState(workManagerImpl, singletonList);
        // Work is dispatched only when the state reports it is not already enqueued. Otherwise
        // nothing runs, and a warning lists the state's ids.
        if (!enqueueState.alreadyEnqueued) {
            EnqueueRunnable enqueueRunnable = new EnqueueRunnable(enqueueState);
            workManagerImpl.d.l(enqueueRunnable);
        } else {
            Logger.get().warning(WorkEnqueueState.TAG, StringFormat.concat("Already enqueued work ids (", TextUtils.join(", ", enqueueState.ids), ")"));
        }
    }

    /**
     * Reads a count followed by that many (uri, flag) pairs; read errors are
     * printed and the entries read so far are returned.
     */
    public static UriList deserializeUris(byte[] bytes) {
        // A null array and a non-positive count both return this empty list.
        UriList uriList = new UriList();
        if (bytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = null;
            try {
                // ObjectInputStream reads and checks a stream header in its constructor, so the
                // bytes must come from an ObjectOutputStream. A missing header lands in the catch
                // and leaves the list empty.
                ois = new ObjectInputStream(bais);
                // The layout is an int count, then that many pairs, each a UTF string parsed as a
                // Uri followed by a boolean flag, read in that order.
                for (int size = ois.readInt(); size > 0; size--) {
                    Uri uri = Uri.parse(ois.readUTF());
                    boolean flag = ois.readBoolean();
                    uriList.entries.add(new UriEntry(uri, flag));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // ois is still null when its constructor failed, so only the byte stream is closed
                // in that case.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                try {
                    bais.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return uriList;
    }

    public static r_2 findEmojiFontConfig(Context context) {
        SignatureHelper signatureHelper;
        // On Android P and later c_2 is chosen instead of the base SignatureHelper; both are built
        // with the same argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatureHelper = new c_2(18);
        } else {
            signatureHelper = new SignatureHelper(18);
        }
        PackageManager packageManager = context.getPackageManager();
        // Throws a NullPointerException with this message if the context has no package manager.
        Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider");
        ProviderInfo providerInfo;
        // Every content provider that answers the emoji font action is a candidate, taken in the
        // order the package manager returns them.
        Iterator<ResolveInfo> iterator = packageManager.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0).iterator();
        // Pick the first provider that belongs to a system application.
        while (true) {
            if (!iterator.hasNext()) {
                // This reset is needed because providerInfo may still hold the last non-system
                // provider examined, which would otherwise be used.
                providerInfo = null;
                break;
            }
            ResolveInfo resolveInfo = iterator.next();
            providerInfo = resolveInfo.providerInfo;
            // Resolve results without provider info are skipped rather than failing.
            if (providerInfo == null) {
                continue;
            }
            ApplicationInfo applicationInfo = providerInfo.applicationInfo;
            // Providers from non-system apps are skipped.
            // If none qualifies, providerInfo is left null.
            if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                break;
            }
        }
        FontRequest fontRequest;
        if (providerInfo != null) {
            try {
                String fontProviderAuthority = providerInfo.authority;
                String fontProviderPackageName = providerInfo.packageName;
                // If the package cannot be found, the NameNotFoundException is logged with Log.wtf
                // and the request becomes null.
                Signature[] signatures = signatureHelper.getSignatures(packageManager, fontProviderPackageName);
                List<byte[]> certificates = new ArrayList<>();
                // The raw bytes of each signature become one certificate. Together they form a
                // single certificate set, wrapped in a one-element outer list as FontRequest takes
                // it.
                for (int i = 0; i < signatures.length; i++) {
                    certificates.add(signatures[i].toByteArray());
                }
                List<List<byte[]>> singletonList = Collections.singletonList(certificates);
                // The query string names the font to fetch from the chosen provider's authority
                // and package.
                fontRequest = new FontRequest(fontProviderAuthority, fontProviderPackageName, "emojicompat-emoji-font", singletonList);
            } catch (PackageManager.NameNotFoundException exception) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", exception);
                fontRequest = null;
            }
        } else {
            fontRequest = null;
        }
        r_2 asRequest;
        // A null request from any earlier step, whether no system provider was found or the
        // package lookup failed, makes the method return null.
        if (fontRequest != null) {
            asRequest = new r_2(new q_2(context, fontRequest));
        } else {
            asRequest = null;
        }
        return asRequest;
    }

    public static SettableFuture failedTask(Exception failure) {
        // The failure is set before the future is handed out, so callers receive a future that has
        // already failed.
        SettableFuture settableFuture = new SettableFuture();
        settableFuture.setException(failure);
        return settableFuture;
    }

    public static String formatBytes(long bytes) {
        StringBuilder stringBuilder;
        // Values of 1 or less, including zero and negatives, get a lower-case " b" suffix; values
        // from 2 to 1023 get " B".
        if (bytes <= 1) {
            stringBuilder = new StringBuilder();
            return stringBuilder.append(String.valueOf(bytes)).append(" b").toString();
        } else if (bytes < 1024) {
            stringBuilder = new StringBuilder();
            return stringBuilder.append(String.valueOf(bytes)).append(" B").toString();
        } else {
            // Each step divides by 1024, and the first unit whose next step falls below 1 is used.
            // 1536 gives kbUnit 1.5 and mbUnit about 0.0015, so "1.50 KB". 1048576 gives mbUnit
            // exactly 1.0 and gbUnit below 1, so "1.00 MB".
            double kbUnit = ((double) bytes) / ((double) 1024);
            double mbUnit = kbUnit / ((double) 1024);
            if (mbUnit < 1.0d) {
                // Going through String.valueOf gives the BigDecimal the short decimal form of the
                // double. HALF_UP rounding to two places then turns 1.005 into 1.01.
                BigDecimal decimal = new BigDecimal(String.valueOf(kbUnit));
                return String.valueOf(decimal.setScale(2, RoundingMode.HALF_UP).toPlainString()).concat(" KB");
            }
            double gbUnit = mbUnit / ((double) 1024);
            if (gbUnit < 1.0d) {
                BigDecimal decimal2 = new BigDecimal(String.valueOf(mbUnit));
                return String.valueOf(decimal2.setScale(2, RoundingMode.HALF_UP).toPlainString()).concat(" MB");
            }
            double tbUnit = gbUnit / ((double) 1024);
            if (tbUnit < 1.0d) {
                BigDecimal decimal3 = new BigDecimal(String.valueOf(gbUnit));
                return String.valueOf(decimal3.setScale(2, RoundingMode.HALF_UP).toPlainString()).concat(" GB");
            }
            // Anything of 1024 GB or more is shown in TB, with no larger unit: 2048 TB prints as
            // "2048.00 TB".
            BigDecimal decimal4 = new BigDecimal(tbUnit);
            return String.valueOf(decimal4.setScale(2, RoundingMode.HALF_UP).toPlainString()).concat(" TB");
        }
    }

    public static String formatDuration(long value) {
        // Splits the milliseconds into whole minutes, then leftover whole seconds, then leftover
        // milliseconds, each step subtracting what the previous one consumed: 61500 gives 1, 1 and
        // 500.
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        long minutes = timeUnit.toMinutes(value);
        long remainingMilliseconds = value - TimeUnit.MINUTES.toMillis(minutes);
        long seconds = timeUnit.toSeconds(remainingMilliseconds);
        long milliseconds = remainingMilliseconds - TimeUnit.SECONDS.toMillis(seconds);
        String millis = String.valueOf(milliseconds);
        String secondsText = String.valueOf(seconds);
        String minutesText = String.valueOf(minutes);
        String minutesPart;
        String unit;
        // The unit starts as " ms", becomes " m" when there are minutes, and is replaced by " s"
        // whenever seconds are non-zero.
        if (minutes > 0) {
            minutesPart = minutesText + ":";
            unit = " m";
        } else {
            unit = " ms";
            minutesPart = "";
        }
        String secondsPart;
        if (seconds > 0) {
            // Milliseconds follow a dot only when both seconds and milliseconds are non-zero;
            // seconds are not zero-padded.
            String dot = milliseconds == 0 ? "" : ".";
            secondsPart = new StringBuilder().append(secondsText).append(dot).toString();
            unit = " s";
        } else {
            secondsPart = "";
        }
        // Traced results: 500 gives "500 ms", 1500 gives "1.500 s", 2000 gives "2 s", 61500 gives
        // "1:1.500 s", 65000 gives "1:5 s", and 60000 gives "1:0 m".
        return minutesPart + secondsPart + (milliseconds == 0 && seconds > 0 ? "" : millis) + unit;
    }

    public static Spanned fromHtmlCompat(String source) {
        // API 24 and later use the two-argument form with legacy mode; older releases only have
        // the one-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(source);
    }

    public static WindowInsetsHelper createWindowInsets(Window window) {
        return new WindowInsetsHelper(window);
    }

    /**
     * Computes an MD4-style 16-byte digest of the input, with the words
     * handled in little-endian order.
     */
    public static final byte[] computeHash(byte[] input) {
        // Padding brings the length to 8 bytes short of a multiple of 64 and always adds at least
        // one byte. 3 input bytes give 53 padding bytes and 64 in total. 56 give 64 padding bytes
        // and 128 in total, because the marker byte no longer fits before the length field.
        int totalLength = input.length;
        int remainder = totalLength % 64;
        int padding = remainder < 56 ? 56 - remainder : 120 - remainder;
        int messageLength = totalLength + padding + 8;
        ByteBuffer buffer = ByteBuffer.allocate(messageLength);
        buffer.put(input);
        // The byte after the input has only its high bit set; the rest of the padding stays zero
        // from allocate.
        buffer.put((byte) -128);
        // Jumps to the last 8 bytes, which hold the input length in bits.
        buffer.position(messageLength - 8);
        ByteBuffer lengthBuffer = ByteBuffer.allocate(8);
        lengthBuffer.putLong(totalLength * 8);
        byte[] lengthBytes = lengthBuffer.array();
        // Reversing lengthBytes reverses the buffer's own backing array. getLong(0) therefore
        // reads the bit count byte-swapped, and the big-endian putLong stores it least significant
        // byte first.
        ArraysKt.reverse(lengthBytes);
        buffer.putLong(lengthBuffer.getLong(0));
        // clear() only resets position and limit; the padded message stays in place for the block
        // reads.
        buffer.clear();
        // The four chaining words start from fixed constants, byte-swapped like every other word
        // because the buffers are big-endian.
        int a = swapEndian(19088743);
        int b = swapEndian(-1985229329);
        int c = swapEndian(-19088744);
        int d = swapEndian(1985229328);
        BooleanOp booleanOp = new BooleanOp(0);
        BooleanOp booleanOp2 = new BooleanOp(1);
        BooleanOp booleanOp3 = new BooleanOp(2);
        RotationFunction rotationFunction = new RotationFunction(2);
        // One 16-word buffer is shared by all three round functions. It must hold the current
        // block before any apply call.
        IntBuffer words = IntBuffer.allocate(16);
        RoundFunction roundFunction1 = new RoundFunction(rotationFunction, booleanOp, words, 0);
        RoundFunction roundFunction2 = new RoundFunction(rotationFunction, booleanOp2, words, 1);
        RoundFunction roundFunction3 = new RoundFunction(rotationFunction, booleanOp3, words, 2);
        // messageLength is a multiple of 64, so each pass consumes exactly one 64-byte block.
        int blockCount = messageLength / 64;
        for (int offset = 0; offset < blockCount; offset++) {
            words.clear();
            for (int i = 0; i < 16; i++) {
                // getInt reads big-endian, so each value is swapped to treat the block's bytes as
                // little-endian words.
                words.put(swapEndian(buffer.getInt()));
            }
            // The first round visits word indexes 0 to 15 in order, with the last argument cycling
            // 3, 7, 11, 19. Each result feeds the next call as the roles rotate through a, d, c,
            // b.
            int a2 = roundFunction1.apply(a, b, c, d, 0, 3).intValue();
            int d2 = roundFunction1.apply(d, a2, b, c, 1, 7).intValue();
            int c2 = roundFunction1.apply(c, d2, a2, b, 2, 11).intValue();
            int b2 = roundFunction1.apply(b, c2, d2, a2, 3, 19).intValue();
            int a3 = roundFunction1.apply(a2, b2, c2, d2, 4, 3).intValue();
            int d3 = roundFunction1.apply(d2, a3, b2, c2, 5, 7).intValue();
            int c3 = roundFunction1.apply(c2, d3, a3, b2, 6, 11).intValue();
            int b3 = roundFunction1.apply(b2, c3, d3, a3, 7, 19).intValue();
            int a4 = roundFunction1.apply(a3, b3, c3, d3, 8, 3).intValue();
            int d4 = roundFunction1.apply(d3, a4, b3, c3, 9, 7).intValue();
            int c4 = roundFunction1.apply(c3, d4, a4, b3, 10, 11).intValue();
            int b4 = roundFunction1.apply(b3, c4, d4, a4, 11, 19).intValue();
            int a5 = roundFunction1.apply(a4, b4, c4, d4, 12, 3).intValue();
            int d5 = roundFunction1.apply(d4, a5, b4, c4, 13, 7).intValue();
            int c5 = roundFunction1.apply(c4, d5, a5, b4, 14, 11).intValue();
            int b5 = roundFunction1.apply(b4, c5, d5, a5, 15, 19).intValue();
            // The second round visits words by column: 0, 4, 8, 12, then 1, 5, 9, 13, and so on,
            // with the last argument cycling 3, 5, 9, 13.
            int a6 = roundFunction2.apply(a5, b5, c5, d5, 0, 3).intValue();
            int d6 = roundFunction2.apply(d5, a6, b5, c5, 4, 5).intValue();
            int c6 = roundFunction2.apply(c5, d6, a6, b5, 8, 9).intValue();
            int b6 = roundFunction2.apply(b5, c6, d6, a6, 12, 13).intValue();
            int a7 = roundFunction2.apply(a6, b6, c6, d6, 1, 3).intValue();
            int d7 = roundFunction2.apply(d6, a7, b6, c6, 5, 5).intValue();
            int c7 = roundFunction2.apply(c6, d7, a7, b6, 9, 9).intValue();
            int b7 = roundFunction2.apply(b6, c7, d7, a7, 13, 13).intValue();
            int a8 = roundFunction2.apply(a7, b7, c7, d7, 2, 3).intValue();
            int d8 = roundFunction2.apply(d7, a8, b7, c7, 6, 5).intValue();
            int c8 = roundFunction2.apply(c7, d8, a8, b7, 10, 9).intValue();
            int b8 = roundFunction2.apply(b7, c8, d8, a8, 14, 13).intValue();
            int a9 = roundFunction2.apply(a8, b8, c8, d8, 3, 3).intValue();
            int d9 = roundFunction2.apply(d8, a9, b8, c8, 7, 5).intValue();
            int c9 = roundFunction2.apply(c8, d9, a9, b8, 11, 9).intValue();
            int b9 = roundFunction2.apply(b8, c9, d9, a9, 15, 13).intValue();
            // The third round visits words 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15,
            // with the last argument cycling 3, 9, 11, 15.
            int a10 = roundFunction3.apply(a9, b9, c9, d9, 0, 3).intValue();
            int d10 = roundFunction3.apply(d9, a10, b9, c9, 8, 9).intValue();
            int c10 = roundFunction3.apply(c9, d10, a10, b9, 4, 11).intValue();
            int b10 = roundFunction3.apply(b9, c10, d10, a10, 12, 15).intValue();
            int a11 = roundFunction3.apply(a10, b10, c10, d10, 2, 3).intValue();
            int d11 = roundFunction3.apply(d10, a11, b10, c10, 10, 9).intValue();
            int c11 = roundFunction3.apply(c10, d11, a11, b10, 6, 11).intValue();
            int b11 = roundFunction3.apply(b10, c11, d11, a11, 14, 15).intValue();
            int a12 = roundFunction3.apply(a11, b11, c11, d11, 1, 3).intValue();
            int d12 = roundFunction3.apply(d11, a12, b11, c11, 9, 9).intValue();
            int c12 = roundFunction3.apply(c11, d12, a12, b11, 5, 11).intValue();
            int b12 = roundFunction3.apply(b11, c12, d12, a12, 13, 15).intValue();
            int a13 = roundFunction3.apply(a12, b12, c12, d12, 3, 3).intValue();
            int d13 = roundFunction3.apply(d12, a13, b12, c12, 11, 9).intValue();
            int c13 = roundFunction3.apply(c12, d13, a13, b12, 7, 11).intValue();
            int b13 = roundFunction3.apply(b12, c13, d13, a13, 15, 15).intValue();
            // The block's result is added to the chaining values with int wraparound and carried
            // into the next block.
            a = a13 + a;
            b = b13 + b;
            c = c13 + c;
            d = d13 + d;
        }
        // The message buffer is reused for output. Its first 16 bytes are overwritten with the
        // four words in little-endian order, which fits because messageLength is at least 64.
        buffer.clear();
        buffer.putInt(swapEndian(a));
        buffer.putInt(swapEndian(b));
        buffer.putInt(swapEndian(c));
        buffer.putInt(swapEndian(d));
        byte[] array = buffer.array();
        // IntRange(0, 15) is inclusive, so exactly 16 bytes are returned.
        return ArraysKt.sliceArray(array, new IntRange(0, 15));
    }

    public static int convertBackoffPolicy(int code) {
        // Shifts 0-based codes up by one, so 0 becomes 1 and 1 becomes 2; any other code throws.
        switch (code) {
            case 0:
                return 1;
            case 1:
                return 2;
            default:
                throw new IllegalArgumentException(Messages.format("Could not convert ", " to BackoffPolicy", code));
        }
    }

    public static int convertNetworkType(int code) {
        switch (code) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                // Code 5 maps to 6 only on Android R and later. On older releases it breaks out to
                // the same exception as unknown codes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return 6;
                }
                break;
        }
        throw new IllegalArgumentException(Messages.format("Could not convert ", " to NetworkType", code));
    }

    public static int convertOutOfQuotaPolicy(int code) {
        // Same shift by one as the backoff conversion, with its own message for unknown codes.
        switch (code) {
            case 0:
                return 1;
            case 1:
                return 2;
            default:
                throw new IllegalArgumentException(Messages.format("Could not convert ", " to OutOfQuotaPolicy", code));
        }
    }

    /**
     * Codes 0 to 5 each map to the next integer, for example 3 to 4; anything else throws.
     */
    public static int convertState(int code) {
        switch (code) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            default:
                throw new IllegalArgumentException(Messages.format("Could not convert ", " to State", code));
        }
    }

    /**
     * ByteBuffer writes big-endian. Reversing its backing array in place and reading back gives
     * the byte-swapped value, so 0x01020304 becomes 0x04030201.
     */
    public static final int swapEndian(int input) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(input);
        byte[] bytes = buffer.array();
        ArraysKt.reverse(bytes);
        return buffer.getInt(0);
    }

    public abstract InputFilter[] applyFilters(InputFilter[] filters);

    public abstract void setLightStatusBars(boolean light);

    public abstract void setLightNavigationBars(boolean light);

    public abstract long getDelayMillis();

    public static void clearSystemBarFlags(Window window) {
        // From Android R the decor is set to fit system windows again; earlier releases clear view
        // visibility flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, true);
        } else {
            View decorView = window.getDecorView();
            // -1793 is ~0x700, so the AND clears bits 0x100, 0x200 and 0x400 and leaves every
            // other visibility flag as it was.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & -1793);
        }
    }

    public static int toIntCode(int value) {
        // When k_2.b yields 0 to 5, that result is returned unchanged. Any other result throws,
        // with the message built from the original value.
        switch (k_2.b(value)) {
            case 5:
                return 5;
            case 4:
                return 4;
            case 3:
                return 3;
            case 2:
                return 2;
            case 1:
                return 1;
            case 0:
                return 0;
            default:
                throw new IllegalArgumentException("Could not convert " + StringFormat.describe(value) + " to int");
        }
    }

    /**
     * Keeps the last {@code targetLength} bytes of {@code aBytes}, left-padding
     * with zeros when it is shorter.
     */
    public static byte[] padToLength(int targetLength, byte[] aBytes) {
        // Walks aBytes backwards from its last byte, inserting each at the front, so order is kept
        // and at most targetLength trailing bytes are taken.
        ArrayList<Byte> bytes = new ArrayList<>();
        for (int index = 0; index < targetLength; index++) {
            int aIndex = (aBytes.length - 1) - index;
            if (aIndex < 0) {
                break;
            }
            bytes.add(0, Byte.valueOf(aBytes[aIndex]));
        }
        // Zero bytes are then inserted at the front. With target 4, [0, 1, 2, 3, 4] gives [1, 2,
        // 3, 4] and [7, 8] gives [0, 0, 7, 8]. A target of 0 or less yields an empty array.
        int padding = targetLength - bytes.size();
        for (int index2 = 0; index2 < padding; index2++) {
            bytes.add(0, (byte) 0);
        }
        byte[] array = new byte[bytes.size()];
        int size = bytes.size();
        for (int index3 = 0; index3 < size; index3++) {
            array[index3] = bytes.get(index3).byteValue();
        }
        return array;
    }

    public static IntRange createRange(int from, int to) {
        // The end is exclusive, so createRange(2, 5) covers 2 to 4. When to is Integer.MIN_VALUE,
        // to - 1 would wrap, so the empty range is returned instead.
        return to > Integer.MIN_VALUE ? new IntRange(from, to - 1) : IntRange.Companion.getEMPTY();
    }

    public static String escapeBytes(h0_2 input) {
        // Capacity starts at the input length; escapes make the output longer than that.
        StringBuilder builder = new StringBuilder(input.n());
        for (int i = 0; i < input.n(); i++) {
            byte aByte = input.l(i);
            // Quote, apostrophe, backslash and the named control bytes 7 to 13 each get a
            // two-character escape.
            if (aByte == 34) {
                builder.append("\\\"");
            } else if (aByte == 39) {
                builder.append("\\'");
            } else if (aByte == 92) {
                builder.append("\\\\");
            } else if (aByte == 7) {
                builder.append("\\a");
            } else if (aByte == 8) {
                builder.append("\\b");
            } else if (aByte == 9) {
                builder.append("\\t");
            } else if (aByte == 10) {
                builder.append("\\n");
            } else if (aByte == 11) {
                builder.append("\\v");
            } else if (aByte == 12) {
                builder.append("\\f");
            } else if (aByte == 13) {
                builder.append("\\r");
            } else if (aByte < 32 || aByte > 126) {
                builder.append('\\');
                builder.append((char) (((aByte >>> 6) & 3) + 48));
                builder.append((char) (((aByte >>> 3) & 7) + 48));
                builder.append((char) ((aByte & 7) + 48));
            } else {
                // Printable ASCII from 32 to 126 is copied unchanged.
                builder.append((char) aByte);
            }
        }
        return builder.toString();
    }
}

package com.melnoza.dream;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-only shadow of the Alipay stand-in: it keeps what the app asked and what was answered, and answers paid (9000)
 * in the stand-in's place only when a test sets {@link #paid}. Use with {@code @Config(shadows = PayTaskSpy.class)}.
 */
@Implements(PayTask.class)
public class PayTaskSpy {
	public static final List<String> asked = new CopyOnWriteArrayList<String>();
	public static final List<String> answered = new CopyOnWriteArrayList<String>();
	public static volatile boolean paid;
	private static final List<Thread> payers = new CopyOnWriteArrayList<Thread>();

	@RealObject
	private PayTask real;

	public static void reset(boolean answerPaid) {
		asked.clear();
		answered.clear();
		payers.clear();
		paid = answerPaid;
	}

	/** Waits until n payments were answered and each answer reached the screen (its paying thread ended). */
	public static void waitAnswered(final int n) {
		AppTestCase.waitFor(() -> {
			for (Thread t : payers) {
				if (t.isAlive()) {
					return false;
				}
			}
			return answered.size() >= n;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Implementation
	protected String pay(String payInfo) {
		payers.add(Thread.currentThread());
		asked.add(payInfo);
		String answer = paid ? "resultStatus={9000};memo={};result={}" : reflector(PayTaskReflector.class, real).pay(payInfo);
		answered.add(answer);
		return answer;
	}

	@ForType(PayTask.class)
	interface PayTaskReflector {
		@Direct
		String pay(String payInfo);
	}
}

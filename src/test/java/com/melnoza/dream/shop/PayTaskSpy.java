package com.melnoza.dream.shop;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.alipay.sdk.app.PayTask;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-only shadow of the Alipay stand-in: it lets a test see when the stand-in has answered (it calls it and
 * counts), or, when a test sets paid, answers paid (9000) in its place.
 */
@Implements(PayTask.class)
public class PayTaskSpy {
	static final AtomicInteger answered = new AtomicInteger();
	static volatile boolean paid;

	@RealObject
	private PayTask real;

	static void reset(boolean answerPaid) {
		answered.set(0);
		paid = answerPaid;
	}

	@Implementation
	protected String pay(String payInfo) {
		String answer = paid ? "resultStatus={9000};memo={};result={}" : reflector(PayTaskReflector.class, real).pay(payInfo);
		answered.incrementAndGet();
		return answer;
	}

	@ForType(PayTask.class)
	interface PayTaskReflector {
		@Direct
		String pay(String payInfo);
	}
}

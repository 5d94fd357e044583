package com.melnoza.dream.shop;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.alipay.sdk.app.PayTask;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Lets a test see when the Alipay stand-in has answered: it calls the stand-in itself and keeps its answer. */
@Implements(PayTask.class)
public class PayTaskSpy {
	static final AtomicInteger answered = new AtomicInteger();
	static volatile String lastAnswer;

	@RealObject
	private PayTask real;

	@Implementation
	protected String pay(String payInfo) {
		String answer = reflector(PayTaskReflector.class, real).pay(payInfo);
		lastAnswer = answer;
		answered.incrementAndGet();
		return answer;
	}

	@ForType(PayTask.class)
	interface PayTaskReflector {
		@Direct
		String pay(String payInfo);
	}
}

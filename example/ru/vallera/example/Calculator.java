/*
 * Declares the remote service the example calls through a client stub, including a note list kept
 * between calls.
 */
package ru.vallera.example;

import java.util.List;

/** The example's remote service. */
public interface Calculator {
	int add(int a, int b);

	String greet(String name);

	String[] split(String text);

	List<String> sorted(List<String> items);

	void remember(String note);

	List<String> notes();
}

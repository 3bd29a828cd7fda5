/*
 * Implements the example's service on the server side, keeping every remembered note in one list
 * shared by all callers; only the note methods lock.
 */
package ru.vallera.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The example's service as the stand-in server runs it. */
public class CalculatorImpl implements Calculator {
	private final List<String> notes = new ArrayList<String>();

	public int add(int a, int b) {
		return a + b;
	}

	public String greet(String name) {
		return "Hello, " + name;
	}

	public String[] split(String text) {
		// Splits on single spaces, so two spaces in a row give an empty element.
		return text.split(" ");
	}

	public List<String> sorted(List<String> items) {
		// Sorts a copy, leaving the caller's list unchanged.
		List<String> result = new ArrayList<String>(items);
		Collections.sort(result);
		return result;
	}

	public synchronized void remember(String note) {
		notes.add(note);
	}

	public synchronized List<String> notes() {
		// Returns a copy under the same lock as remember, so a caller can neither change the
		// shared list nor read it while a note is being added.
		return new ArrayList<String>(notes);
	}
}

/*
 * Static, stateless helpers for safe casting, for treating a set as an indexed sequence in its
 * iteration order, and for copying, array conversion, union and intersection of collections.
 */
package com.welnemex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionUtility {
	@Nullable
	public static <T> T as(@NotNull Class<T> clazz, Object o) {
		// Class.isInstance returns false for null, so a null o yields null rather than an
		// exception.
		if (clazz.isInstance(o)) {
			return clazz.cast(o);
		}

		return null;
	}

	/**
	 * Position is counted in the set's iteration order, so it is only stable for sets with a
	 * defined order; -1 means no element equals value.
	 */
	public static int IndexOf(@NotNull Set<?> set, Object value) {
		int result = 0;
		for (Object entry : set) {
			if (entry.equals(value)) {
				return result;
			}

			result++;
		}

		return -1;
	}

	@Nullable
	public static <T> T GetElement(@NotNull Set<T> set, T value) {
		for (T entry : set) {
			if (entry.equals(value)) {
				return entry;
			}
		}

		return null;
	}

	@Nullable
	public static <T> T ElementAt(@NotNull Set<T> set, int index) {
		int result = 0;
		for (T entry : set) {
			if (result == index) {
				return entry;
			}

			result++;
		}

		return null;
	}

	@Nullable
	public static <T> T RemoveAt(@NotNull Set<T> set, int index){
		int result = 0;
		T element = null;
		Iterator<T> iter = set.iterator();
		while (iter.hasNext()) {
			element =  iter.next();
			if (result == index) {
				iter.remove();
				return element;
			}
			result++;
		}

		return null;
	}

	@NotNull
	public static double[] toArray(@NotNull Collection<Double> collection) {
		double[] arr = new double[collection.size()];
		int i = 0;
		// Each element is auto-unboxed, so a null element throws NullPointerException.
		for (double entity : collection) {
			arr[i++] = entity;
		}

		return arr;
	}

	/**
	 * arr must have at least collection.size() slots; extra slots keep their old values.
	 */
	public static <E, T extends Collection<E>> void Copy(@NotNull T collection, E[] arr) {
		int i = 0;
		for (E entity : collection) {
			arr[i++] = entity;
		}
	}

	@NotNull
	public static <E, T extends Iterable<E>> List<E> Copy(@NotNull T iterable) {
		List<E> copyOf = new LinkedList<>();
		Iterator<E> it = iterable.iterator();
		while (it.hasNext()) {
			E element = it.next();
			copyOf.add(element);
		}
		return copyOf;
	}

	@NotNull
	public static <E> Collection<E> union(Collection<E> list1, Collection<E> list2) {
		// Going through a HashSet drops duplicates, so the order of the result is not tied to
		// either input.
		Set<E> set = new HashSet<E>();

		set.addAll(list1);
		set.addAll(list2);

		return new ArrayList<E>(set);
	}

	@NotNull
	public static <E> List<E> toList(@NotNull E[] array) {
		List<E> elements = new java.util.ArrayList<>();
		for (E arrayElement : array) {
			elements.add(arrayElement);
		}

		return elements;
	}

	@NotNull
	public static <E> Collection<E> intersection(@NotNull Collection<E> collection1, @NotNull Set<E> collection2) {
		List<E> list = new ArrayList<>();

		for (E t : collection1) {
			if (collection2.contains(t)) {
				list.add(t);
			}
		}

		return list;
	}

	@NotNull
	public static <E> Collection<E> intersection(@NotNull Collection<E> collection1, @NotNull Collection<E> collection2) {
		List<E> list = new ArrayList<>();

		for (E t : collection1) {
			if (collection2.contains(t)) {
				list.add(t);
			}
		}

		return list;
	}

}

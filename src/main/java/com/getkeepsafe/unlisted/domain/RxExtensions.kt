/*
 * Adds Rx helpers: two operators turn each emitted list into a map keyed by keygen, and one zips
 * two Singles into a Pair.
 */
package com.getkeepsafe.unlisted.domain

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Singles

fun <T, K> Flowable<List<T>>.listToMap(keygen: (T) -> K): Flowable<Map<K, T>> = map { l ->
  val m = hashMapOf<K, T>()
  for (i in l) {
    // On a duplicate key the later list item overwrites the earlier one; an empty list gives an
    // empty map.
    m[keygen(i)] = i
  }

  m
}

fun <T, K> Observable<List<T>>.listToMap(keygen: (T) -> K): Observable<Map<K, T>> = map { l ->
  val m = hashMapOf<K, T>()
  for (i in l) {
    m[keygen(i)] = i
  }

  m
}

fun <T, K> Singles.pair(
  source1: Single<T>,
  source2: Single<K>
): Single<Pair<T, K>> = Single.zip(source1, source2, BiFunction<T, K, Pair<T, K>> { t, k -> Pair(t, k) })

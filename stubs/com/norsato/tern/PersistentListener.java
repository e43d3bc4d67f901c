// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

/** 持久化过程的通知, 由 Persister 调用. */
public interface PersistentListener {

	public void onBeforePersistence(Persister<? extends Persistent> persister);

	public void onAfterPersistence(Persister<? extends Persistent> persister, String uuid);

	public void onAfterReflect(Persister<? extends Persistent> persister, UniteId id, String uuid);
}

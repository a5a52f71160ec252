package com.dordania.views.discovery;

/**
 * Generic contract for a view that holds and exposes one data item of type T.
 */
public interface ILogItem<T> {

	T getData();

	void setData(T data);

}

/*
 * Contract for models that build ContentValues rows and persist themselves.
 */
package com.dordania.database.models;

import android.content.ContentValues;

import java.io.Serializable;

public interface IModel extends Serializable {
	ContentValues toContentValues();
	void toDB();
}

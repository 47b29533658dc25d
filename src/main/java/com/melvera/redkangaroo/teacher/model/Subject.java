/*
 * Subject record read from a database row; its string form is the subject name.
 */
package com.melvera.redkangaroo.teacher.model;

import android.database.Cursor;

public class Subject {

    public int id;

    public String code;

    public String parentCode;

    public String subjectName;

    public String initial;

    @Override
    public String toString() {
        return subjectName;
    }

    /**
     * Columns are read by position: id, code, parent code, name, initial.
     */
    public static final Subject fromCursor(Cursor cursor) {
        final Subject subject = new Subject();
        subject.id = cursor.getInt(0);
        subject.code = cursor.getString(1);
        subject.parentCode = cursor.getString(2);
        subject.subjectName = cursor.getString(3);
        subject.initial = cursor.getString(4);
        return subject;
    }
}

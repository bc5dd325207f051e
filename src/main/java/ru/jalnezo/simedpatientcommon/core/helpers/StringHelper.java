package ru.jalnezo.simedpatientcommon.core.helpers;

public class StringHelper {
    /**
     * Сравнение строк, допускающее null (две null-строки равны).
     */
    public static boolean Equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * A JSON array: strings, numbers, booleans, MRGSMap and MRGSList.
 */
public class MRGSList extends ArrayList<Object> {
}

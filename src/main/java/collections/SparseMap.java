package collections;

import java.util.HashMap;

/**
 * Name-keyed cache of shared instances (SpUtils keeps one per preferences file).
 */
public class SparseMap extends HashMap<String, Object> {
}

package com.valsato.dart2.framework.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A version made of numbers, written with dots, e.g. "2.3.0".
 */
public class Version {

    private final Integer[] numbers;

    public Version(Integer[] numbers) {
        this.numbers = numbers.clone();
    }

    @Override
    public String toString() {
        return Arrays.stream(numbers).map(String::valueOf).collect(Collectors.joining("."));
    }
}

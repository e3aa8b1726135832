package ru.pelraro.mrgservice.utils;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * What to do with the result of a background task; empty when the task gave none.
 */
public interface MRGSAction<T> {
    void execute(Optional<T> result);
}

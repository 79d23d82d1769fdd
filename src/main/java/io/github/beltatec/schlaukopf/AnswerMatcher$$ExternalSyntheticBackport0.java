package io.github.beltatec.schlaukopf;

/**
 * Declares no fields or methods, so it carries no behaviour.
 */
public final class AnswerMatcher$$ExternalSyntheticBackport0 {
}

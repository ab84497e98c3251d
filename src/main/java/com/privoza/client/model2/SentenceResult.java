package com.privoza.client.model2;

/**
 * Scoring output for a sentence or passage read aloud; its segments hold the scored sentences.
 */
public class SentenceResult extends EvalResult {
}

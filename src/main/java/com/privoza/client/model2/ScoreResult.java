/*
 * Adds a return value and a total score to an evaluation result.
 */
package com.privoza.client.model2;

public class ScoreResult extends EvalResult {
    public int returnValue;

    public float totalScore;

    @Override
    public String toString() {
        return "返回值：" + returnValue + "，总分：" + totalScore;
    }
}

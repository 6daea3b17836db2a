/*
 * Callback pair reporting a point-spending request's success with an opcode and amount, or its
 * failure.
 */
package com.lorririo.sjd.callback;

public  interface JdSpendScoreListener
{

    /**
     * 消费成功回调
     */
    void jdConsumptionSuccess(int opcode, int tipPts);

    /**
     * 消费失败回调
     */
    void jdConsumptionLose(String  error);
}

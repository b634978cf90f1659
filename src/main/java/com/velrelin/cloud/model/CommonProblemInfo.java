/*
 * Fixed pair of a question title and its answer text, set once in the constructor.
 */
package com.velrelin.cloud.model;

/**
 * 常见问题: 标题与解答
 */
public class CommonProblemInfo {
    private String title;
    private String content;

    public CommonProblemInfo(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}

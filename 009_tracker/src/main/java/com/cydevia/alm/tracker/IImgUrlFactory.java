package com.cydevia.alm.tracker;

/**
 * Creates image urls for portal use
 */
public interface IImgUrlFactory {
    /**
     * Creates portal image url
     * 
     * @param imgUrl
     * @return portal image url
     */
    String createUrl(String imgUrl);
}

package com.melrodor.sdk.util.download.db;

import com.melrodor.sdk.util.download.entities.ThreadInfo;

import java.util.List;

/**
 * Stores per-thread download progress, keyed by file URL and thread id.
 */
public interface ThreadDAO {

  /**插入线程
   * @param info
   */
  public void insertThread(ThreadInfo info);

  /**删除线程
   * @param url
   */
  public void deleteThread(String url);

  /**更新线程
   * @param url
   * @param threadId
   * @param finished
   */
  public void updateThread(String url, int threadId, int finished);

  /**查询文件的线程信息
   * @param url
   */
  public List<ThreadInfo> getThreads(String url);

  /**判断文件的线程是否存在
   * @param url
   * @param threadId
   * @return true=存在,false=不存在
   */
  public boolean isExists(String url, int threadId);

}

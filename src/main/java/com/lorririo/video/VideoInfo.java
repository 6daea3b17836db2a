/*
 * Holds one video's name and path, plus its size and date as display strings.
 */
package com.lorririo.video;

public class VideoInfo
{
    public String fileDate;
    public String fileName;
    public String filePath;
    public String fileSize;
}

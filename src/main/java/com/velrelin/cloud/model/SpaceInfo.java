package com.velrelin.cloud.model;

import java.io.Serializable;

/**
 * StorageSpaceInfo 列表里的一项: 设备某个 USB 口上一个分区的空间
 */
public class SpaceInfo implements Serializable {
}

/*
 * Holds one server endpoint as an IP string and a port number.
 */
package com.zalbenia.griddownloader;

class Address
{
    String ip;
    int port;
}

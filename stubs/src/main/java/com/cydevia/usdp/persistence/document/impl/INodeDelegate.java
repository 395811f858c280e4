// Stand-in for the host document persistence's access to the nodes of a document tree (DOM or other).
package com.cydevia.usdp.persistence.document.impl;

public interface INodeDelegate {
}

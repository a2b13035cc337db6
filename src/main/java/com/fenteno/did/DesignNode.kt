package com.fenteno.did

/** One layer of a design scene, possibly with child layers. */
internal data class DesignNode(val kind:String,val x:Float,val y:Float,val w:Float,val h:Float,
                              val background:String,val radius:Float,val text:String,val size:Float,
                              val color:String,val weight:Int,val index:Int,val align:String,
                              val children:List<DesignNode>)

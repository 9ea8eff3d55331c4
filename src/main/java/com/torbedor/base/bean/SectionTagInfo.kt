package com.torbedor.base.bean

/** The label of the section an episode is shown in. */
class SectionTagInfo(var content: String? = null)

package cn.belnevex.suibo.vod

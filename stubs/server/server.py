#!/usr/bin/env python3
"""STAND-IN SERVER: stands in for every server the app calls over the network.

None of the real servers can be reached from here, so this one program answers for all of them, for the
app running under Robolectric: the forum (api.social.example), accounts, profiles, contributions and news
translations (api.dictionary.example), receipts and feedback (api.service.example), notebook sharing and word
suggestions (api.wordbook.example), notebook sync (sync.notes.example), the online dictionary, translation,
grammar analysis and photo text recognition (dictionary.example), app suggestions and ads settings
(appvendor.example), the dictionary database download (data.dictapp.example), news (news.example), JLPT mock
tests (jlpt.example), and the outside services the code calls: text to speech (dws2.voicetext.jp), handwriting
recognition (inputtools.google.com), location (ipinfo.io), songs and lyrics (pikasmart.com), image search
(www.google.com) and news media (www3.nhk.or.jp and its media hosts).

It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https) and tells the hosts apart by the Host header. At
start it makes, in --dir: a certificate for every host name (key.pem, cert.pem, by the openssl command), a PKCS12
trust store holding that certificate (truststore.p12, password "changeit", by keytool) and a hosts file
(hosts) for the app's JVM: -Djdk.net.hosts.file=<dir>/hosts -Djavax.net.ssl.trustStore=<dir>/truststore.p12.

Every answer is computed from the request and the state kept in memory (accounts, posts, comments, likes, follows,
notifications, synced notebooks, contributions, translations of news, ...), seeded at start with a few forum
categories, news items, songs and JLPT tests. The dictionary download builds a SQLite database from the SQL files
under stubs/dictionary/ and zips it. Handwriting is matched with the dictionaries' kanji stroke drawings; text in a
photo is read by the tesseract program (Debian's tesseract-ocr, tesseract-ocr-jpn); the app's recognition data is
served from --dir's tessdata folder;
image search and word pictures answer plain generated pictures of the dictionaries' words. What no small program can
compute is answered plainly: translation goes word by word through the sample dictionaries, speech and test audio
are silent MP3s. No purchase is ever valid.

Python 3 standard library (and the tesseract program). Run: python3 server.py --dir DIR [--http-port 80] [--https-port 443]
[--parent-pid PID] (the server stops by itself once process PID is gone).
"""

import argparse
import base64
import email.parser
import email.policy
import hashlib
import io
import json
import math
import os
import re
import secrets
import shutil
import socket
import sqlite3
import ssl
import struct
import subprocess
import sys
import tempfile
import threading
import time
import zipfile
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULT_DICTIONARY_DIR = os.path.normpath(os.path.join(HERE, "..", "dictionary"))

HOSTS = [
    "api.social.example", "api.dictionary.example", "api.service.example", "api.wordbook.example",
    "sync.notes.example", "dictionary.example", "appvendor.example", "data.dictapp.example", "news.example",
    "jlpt.example", "dws2.voicetext.jp", "inputtools.google.com", "ipinfo.io", "pikasmart.com",
    "www.google.com", "www3.nhk.or.jp", "nhks-vh.akamaihd.net", "nhkmovs-i.akamaihd.net",
]
TRUSTSTORE_PASSWORD = "changeit"

# dictionary language code (MyDatabase.tranToCode / languageApp) -> dictionary database name
LANGUAGE_DB = {"vi": "javn3", "en": "jaen", "zh-CN": "jacn", "zh-cn": "jacn", "zh-TW": "jatw", "zh-tw": "jatw",
               "ko": "jako", "tl": "japh", "fil": "japh", "fil-PH": "japh", "id": "jaid"}


def now_utc():
    return datetime.now(timezone.utc)


def fmt_time(dt):
    return dt.strftime("%Y-%m-%d %H:%M:%S")


class HttpError(Exception):
    def __init__(self, code, body=b"", headers=None):
        super().__init__(code)
        self.code = code
        self.body = body
        self.headers = headers or {}


def not_found():
    return HttpError(404, b"")


def moved_nowhere():
    # "not found" in the forum API: HTTP 302 without a Location header
    return HttpError(302, b"")


# ---------------------------------------------------------------------------------------------------------------
# Media made by computation: silent MP3 and WAV, a one-pixel PNG

def silent_mp3(seconds):
    # MPEG-1 Layer III, 48 kHz, 128 kbit/s, mono; each 384-byte frame (1152 samples, 24 ms) has all-zero side
    # information and main data, which decodes to silence.
    frames = max(1, int(round(seconds / 0.024)))
    frame = b"\xff\xfb\x94\xc0" + b"\x00" * 380
    return frame * frames


def silent_wav(seconds, rate=16000):
    n = int(rate * seconds)
    data = b"\x00\x00" * n
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " +
            struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16) + b"data" + struct.pack("<I", len(data)) + data)


def one_pixel_png(rgb=(200, 200, 200)):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    raw = b"\x00" + bytes(rgb)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def media_answer(path):
    ext = os.path.splitext(path.lower())[1]
    if ext in (".png", ".jpg", ".jpeg", ".gif", ".webp"):
        return "image/png", one_pixel_png()
    if ext == ".wav":
        return "audio/wav", silent_wav(1.0)
    if ext in (".mp3", ".m4a", ".aac", ".mp4"):
        return "audio/mpeg", silent_mp3(1.0)
    raise not_found()


# ---------------------------------------------------------------------------------------------------------------
# Sample dictionaries: built from stubs/dictionary/*.sql

class Dictionaries:
    """Builds <name>.db from the SQL under the dictionary folder, zips it, and looks words up in it.

    SQL files for a name N: every *.sql in the folder N/ (sorted); else the files N.sql, N_*.sql, N-*.sql in
    the folder; when these hold no CREATE statement, the folder's schema files (*schema*.sql) run first."""

    def __init__(self, sql_dir, work_dir):
        self.sql_dir = sql_dir
        self.work_dir = os.path.join(work_dir, "databases")
        os.makedirs(self.work_dir, exist_ok=True)
        self.lock = threading.Lock()
        self.built = {}   # name -> (stamp, db path, zip bytes)
        self.words = {}   # name -> (stamp, lookup tables)

    def sql_files(self, name):
        if not re.fullmatch(r"[A-Za-z0-9_]+", name or "") or not os.path.isdir(self.sql_dir):
            return []
        folder = os.path.join(self.sql_dir, name)
        if os.path.isdir(folder):
            return sorted(os.path.join(folder, f) for f in os.listdir(folder) if f.endswith(".sql"))
        own = sorted(os.path.join(self.sql_dir, f) for f in os.listdir(self.sql_dir)
                     if f.endswith(".sql") and (f == name + ".sql" or f.startswith(name + "_") or f.startswith(name + "-")))
        if not own:
            return []
        if not any(re.search(r"\bCREATE\b", open(f, encoding="utf-8").read(), re.I) for f in own):
            schema = sorted(os.path.join(self.sql_dir, f) for f in os.listdir(self.sql_dir)
                            if f.endswith(".sql") and "schema" in f and os.path.join(self.sql_dir, f) not in own)
            own = schema + own
        return own

    def names(self):
        if not os.path.isdir(self.sql_dir):
            return []
        found = set()
        for f in os.listdir(self.sql_dir):
            stem = f[:-4] if f.endswith(".sql") else f
            base = re.split(r"[_-]", stem)[0]
            if base and "schema" not in stem and self.sql_files(base):
                found.add(base)
        return sorted(found)

    def build(self, name):
        files = self.sql_files(name)
        if not files:
            return None
        stamp = tuple((f, os.path.getmtime(f)) for f in files)
        with self.lock:
            cached = self.built.get(name)
            if cached and cached[0] == stamp:
                return cached
            path = os.path.join(self.work_dir, name + ".db")
            if os.path.exists(path):
                os.remove(path)
            con = sqlite3.connect(path)
            try:
                for f in files:
                    with open(f, encoding="utf-8") as fh:
                        con.executescript(fh.read())
                con.commit()
            finally:
                con.close()
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
                # SplashViewModel extracts only the entry named exactly "<name>.db"
                z.write(path, name + ".db")
            entry = (stamp, path, buf.getvalue())
            self.built[name] = entry
            return entry

    def zipped(self, name):
        entry = self.build(name)
        if entry is None:
            raise not_found()
        return entry[2]

    @staticmethod
    def first_mean(mean):
        if mean is None:
            return ""
        try:
            data = json.loads(mean)
        except (ValueError, TypeError):
            return str(mean).split("##")[0]
        if isinstance(data, list) and data:
            first = data[0]
            if isinstance(first, dict):
                return str(first.get("mean") or "")
            return str(first)
        return str(data)

    def tables(self, name):
        """{'javi': {word: (phonetic, mean, kind, synsets)}, 'vija': {word: mean}, 'grammar': [...]}"""
        entry = self.build(name)
        if entry is None:
            return None
        with self.lock:
            cached = self.words.get(name)
            if cached and cached[0] == entry[0]:
                return cached[1]
        con = sqlite3.connect(entry[1])
        result = {"javi": {}, "vija": {}, "grammar": []}
        try:
            def rows(sql):
                try:
                    return con.execute(sql).fetchall()
                except sqlite3.Error:
                    return []
            for word, phonetic, mean, syn in rows("SELECT word, phonetic, mean, synsets FROM javi"):
                if word and word not in result["javi"]:
                    kind = ""
                    try:
                        parsed = json.loads(mean)
                        if isinstance(parsed, list) and parsed and isinstance(parsed[0], dict):
                            kind = parsed[0].get("kind") or ""
                    except (ValueError, TypeError):
                        pass
                    result["javi"][word] = (phonetic or "", self.first_mean(mean), kind, syn)
            for word, mean in rows("SELECT word, mean FROM vija"):
                if word and word.lower() not in result["vija"]:
                    result["vija"][word.lower()] = self.first_mean(mean)
            for gid, struct_, detail, level in rows("SELECT id, struct, detail, level FROM grammar"):
                result["grammar"].append((gid, struct_ or "", detail, level or ""))
        finally:
            con.close()
        with self.lock:
            self.words[name] = (entry[0], result)
        return result

    def for_language(self, code):
        name = LANGUAGE_DB.get(code or "")
        if name and self.sql_files(name):
            return name
        return None

    def any_name(self):
        for name in ["javn3", "jaen"] + self.names():
            if self.sql_files(name):
                return name
        return None


# ---------------------------------------------------------------------------------------------------------------
# State

class State:
    def __init__(self, dictionaries):
        self.lock = threading.RLock()
        self.dicts = dictionaries
        self.seq = {}
        self.users = {}            # id -> user
        self.posts = {}            # id -> post
        self.comments = {}         # id -> top-level comment
        self.replies = {}          # id -> reply (par comment)
        self.likes = {}            # (user id, type 1 post|2 comment|3 reply, item id) -> (action, time)
        self.post_follows = {}     # (user id, post id) -> follow row
        self.category_follows = {} # (user id, category id) -> time
        self.notifications = []
        self.reports = []
        self.feedback = []
        self.receipts = []
        self.orders = []
        self.word_suggestions = []
        self.password_resets = []
        self.sync_categories = {}  # server id -> row
        self.sync_notes = {}       # server id -> row
        self.last_sync_ts = 0
        self.shares = {}           # share hash -> category server id
        self.contributions = {}    # report id -> contribution
        self.contribution_rates = {}  # (user id, report id) -> (1|-1, time)
        self.news_translations = []
        self.news_votes = {}       # (device, translation index) -> 1 liked, 2 disliked
        self.voices = {}           # file name -> seconds
        self.avatars = {}          # file name -> bytes
        self.categories = {}
        self.news = {}
        self.songs = {}
        self.tests = {}
        self.apps = {}
        self.locations = {}
        self.seed()

    def next_id(self, kind, count=1):
        with self.lock:
            first = self.seq.get(kind, 0) + 1
            self.seq[kind] = first + count - 1
            return first

    # --- seed ----------------------------------------------------------------------------------------------------
    def seed(self):
        names = [
            (2, "Translate", "翻訳"), (3, "Japanese", "日本語"), (4, "Study abroad", "留学"), (5, "Work", "仕事"),
            (6, "Culture", "文化"), (7, "Travel", "旅行"), (8, "Share", "シェア"), (9, "Differences", "違い"),
            (10, "IT", "IT"), (11, "Mechanical", "機械"), (12, "Construction", "建設"), (13, "Medical", "医療"),
            (14, "Find classmates", "仲間探し"), (15, "Find tutors", "先生探し"),
        ]
        t0 = fmt_time(datetime(2020, 1, 1, tzinfo=timezone.utc))
        for cid, en, ja in names:
            self.categories[cid] = {"id": cid, "name": en, "name_en": en, "name_ja": ja, "name_ko": en,
                                    "name_zh-CN": en, "name_zh-TW": en, "status": 1, "created_at": t0, "updated_at": t0}
        editor = self.create_user("editor@forum.example", secrets.token_hex(8), "Editor")
        first = self.add_post(editor, "Welcome to the forum",
                              "<p>Ask and answer questions about Japanese here.</p>", 3, "en")
        first["chosen"] = True
        self.add_post(editor, "Chào mừng", "<p>Hỏi và trả lời về tiếng Nhật ở đây.</p>", 3, "vi")["chosen"] = True

        start = datetime(2026, 12, 1, 9, 0, tzinfo=timezone.utc)
        easy = [("日本語の勉強", "日本語の勉強を始める人が多くなっています。"),
                ("大きい木", "公園に大きい木があります。"),
                ("小さい犬", "小さい犬が家に来ました。"),
                ("新しい駅", "町に新しい駅ができました。")]
        hard = [("日本の経済", "日本の経済について新しい発表がありました。"),
                ("大学の研究", "大学の研究グループが新しい結果を発表しました。"),
                ("天気の予報", "あしたは全国で雨が降る予報です。")]
        for i, (title, text) in enumerate(easy):
            nid = "e%04d" % (i + 1)
            self.news[nid] = {"id": nid, "easy": True, "title": title, "text": text,
                              "time": start + timedelta(hours=6 * i)}
        for i, (title, text) in enumerate(hard):
            nid = "d%04d" % (i + 1)
            self.news[nid] = {"id": nid, "easy": False, "title": title, "text": text,
                              "time": start + timedelta(hours=5 * i)}

        self.songs = {
            1: {"id": 1, "name": "日本の歌", "url": "https://www.youtube.com/watch?v=standin00001",
                "lines": ["日本語で歌いましょう", "大きい空と小さい花"], "level_id": 5},
            2: {"id": 2, "name": "小さい町", "url": "https://www.youtube.com/watch?v=standin00002",
                "lines": ["小さい町の大きい木", "日本の朝"], "level_id": 4},
        }

        for level in range(1, 6):
            tid = "n%d-1" % level
            self.tests[tid] = {"_id": tid, "level": "n%d" % level, "name": "JLPT N%d sample test" % level}

        self.apps = {
            "en": [{"title": "Kanji Practice", "description": "Write and review kanji.",
                    "image": "https://appvendor.example/apps/icons/kanji.png",
                    "url": "com.example.kanji"},
                   {"title": "Japanese Listening", "description": "Listen to short dialogues.",
                    "image": "https://appvendor.example/apps/icons/listening.png",
                    "url": "com.example.listening"}],
            "ja": [{"title": "漢字練習", "description": "漢字を書いて復習します。",
                    "image": "https://appvendor.example/apps/icons/kanji.png",
                    "url": "com.example.kanji"}],
            "vi": [{"title": "Luyện Kanji", "description": "Viết và ôn tập kanji.",
                    "image": "https://appvendor.example/apps/icons/kanji.png",
                    "url": "com.example.kanji"}],
        }
        # client address -> (city, country)
        self.locations = {"127.": ("Hanoi", "VN"), "::1": ("Hanoi", "VN"), "": ("Tokyo", "JP")}

    # --- users ---------------------------------------------------------------------------------------------------
    def create_user(self, email_, password, username=None, provider=None):
        uid = self.next_id("user")
        user = {"id": uid, "email": email_, "password": password, "username": username or email_.split("@")[0],
                "token": secrets.token_hex(20), "image": "", "provider": provider, "premium": False,
                "expired": "", "created": now_utc(), "device": "",
                "profile": {"profileId": uid, "name": username or email_.split("@")[0], "birthday": "", "sex": 0,
                            "address": "", "phone": "", "email": email_, "facebook": "", "job": "",
                            "introduction": ""}}
        self.users[uid] = user
        return user

    def user_by_email(self, email_):
        email_ = (email_ or "").strip().lower()
        for u in self.users.values():
            if u["email"].lower() == email_:
                return u
        return None

    def user_by_token(self, token):
        token = (token or "").strip()
        if not token:
            return None
        if token.lower().startswith("bearer "):
            token = token[7:].strip()
        return next((u for u in self.users.values() if u["token"] == token), None)

    def account(self, user, status=200):
        if user is None:
            return {"status": status, "result": None}
        return {"status": status, "result": {
            "userId": user["id"], "email": user["email"], "tokenId": user["token"], "username": user["username"],
            "profile": {"image": user["image"]}, "premium": bool(user["premium"]),
            "lifetime": 0, "premiumExpiredDate": user["expired"]}}

    def user_json(self, uid):
        u = self.users.get(uid)
        if u is None:
            return None
        return {"user_id": u["id"], "username": u["username"], "profile": {"image": u["image"]}, "armorial": None}

    # --- forum ---------------------------------------------------------------------------------------------------
    def add_post(self, user, title, content, category, language):
        pid = self.next_id("post")
        post = {"id": pid, "user_id": user["id"], "title": title, "content": content, "category": category,
                "language": language or "", "created": now_utc(), "chosen": False, "status": 1}
        self.posts[pid] = post
        return post

    def like_counts(self, kind, item_id):
        liked = dislike = 0
        for (uid, k, i), (action, _t) in self.likes.items():
            if k == kind and i == item_id:
                if action == 1:
                    liked += 1
                elif action == -1:
                    dislike += 1
        return liked, dislike

    def viewer_action(self, viewer, kind, item_id):
        if viewer is None:
            return None
        row = self.likes.get((viewer["id"], kind, item_id))
        return row[0] if row else None

    def post_comments(self, pid):
        return [c for c in self.comments.values() if c["post_id"] == pid]

    def comment_replies(self, cid):
        return [r for r in self.replies.values() if r["comment_id"] == cid]

    def total_comment(self, pid):
        return sum(1 + len(self.comment_replies(c["id"])) for c in self.post_comments(pid))

    def post_followers(self, pid):
        return [uid for (uid, p) in self.post_follows if p == pid]

    def category_json(self, cid, viewer=None, for_post=False):
        c = self.categories.get(cid)
        if c is None:
            return None
        data = {k: c[k] for k in ("id", "name", "name_en", "name_ja", "name_ko", "name_zh-CN", "name_zh-TW")}
        data["follow"] = sum(1 for (_u, k) in self.category_follows if k == cid)
        followed = viewer is not None and (viewer["id"], cid) in self.category_follows
        if for_post:
            data["user_follow"] = {"user_id": viewer["id"], "category_id": cid} if followed else None
        else:
            data.update({"user": followed, "status": c["status"], "created_at": c["created_at"],
                         "updated_at": c["updated_at"]})
        return data

    def reply_json(self, r, viewer):
        liked, dislike = self.like_counts(3, r["id"])
        action = self.viewer_action(viewer, 3, r["id"])
        return {"id": r["id"], "comment_id": r["comment_id"], "post_id": r["post_id"], "user_id": r["user_id"],
                "user": self.user_json(r["user_id"]), "content": r["content"], "created_at": fmt_time(r["created"]),
                "liked": liked, "dislike": dislike, "total_comment": 0, "status": r["status"],
                "like_par_comment": None if action is None else {"par_comment_id": r["id"], "action": action}}

    def comment_json(self, c, viewer):
        liked, dislike = self.like_counts(2, c["id"])
        action = self.viewer_action(viewer, 2, c["id"])
        replies = sorted(self.comment_replies(c["id"]), key=lambda r: r["id"])
        return {"id": c["id"], "comment_id": None, "post_id": c["post_id"], "user_id": c["user_id"],
                "user": self.user_json(c["user_id"]), "content": c["content"], "created_at": fmt_time(c["created"]),
                "liked": liked, "dislike": dislike, "total_comment": len(replies), "status": c["status"],
                "like_comment": None if action is None else {"comment_id": c["id"], "action": action},
                "par_comment": [self.reply_json(r, viewer) for r in replies]}

    def post_json(self, p, viewer, with_comments=False):
        liked, dislike = self.like_counts(1, p["id"])
        action = self.viewer_action(viewer, 1, p["id"])
        follows = []
        if viewer is not None:
            row = self.post_follows.get((viewer["id"], p["id"]))
            if row:
                follows.append(row)
        data = {"id": p["id"], "post_id": p["id"], "user_id": p["user_id"], "user": self.user_json(p["user_id"]),
                "title": p["title"], "content": p["content"], "created_at": fmt_time(p["created"]),
                "liked": liked, "dislike": dislike, "total_comment": self.total_comment(p["id"]),
                "total_follow": len(self.post_followers(p["id"])), "status": p["status"],
                "like_post": None if action is None else {"post_id": p["id"], "action": action},
                "follows_post": follows,
                "category": {"post_id": p["id"], "category_id": p["category"],
                             "category": self.category_json(p["category"], viewer, for_post=True)}}
        if with_comments:
            data["comments"] = [self.comment_json(c, viewer)
                                for c in sorted(self.post_comments(p["id"]), key=lambda c: c["id"])]
        return data

    def notify(self, uids, actor, text, post_id):
        for uid in sorted(set(uids)):
            if uid == actor["id"] or uid not in self.users:
                continue
            self.notifications.append({"notify_id": self.next_id("notify"), "user_id": uid, "type": "post",
                                       "post_or_user_id": post_id, "content": text, "view": False,
                                       "created": now_utc()})


def strip_html(text):
    return re.sub(r"\s+", " ", re.sub(r"<[^>]*>", " ", text or "")).strip()


def as_int(value, default=None):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def page_of(items, page, limit, default_limit=24):
    page = max(as_int(page, 1) or 1, 1)
    limit = as_int(limit, default_limit) or default_limit
    return items[(page - 1) * limit: page * limit]


# ---------------------------------------------------------------------------------------------------------------
# Request handling

class Request:
    def __init__(self, handler, host, method, path, query, body, headers, client):
        self.handler = handler
        self.host = host
        self.method = method
        self.path = path
        self.query = query
        self.raw = body
        self.headers = headers
        self.client = client
        self.params = {}
        self.form = {}
        self._parse()

    def _parse(self):
        for k, v in self.query.items():
            self.params[k] = v[-1]
        ctype = self.headers.get("Content-Type", "") or ""
        if not self.raw:
            return
        if "multipart/form-data" in ctype:
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + self.raw)
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if name:
                    self.form[name] = part.get_payload(decode=True).decode("utf-8", "replace")
            return
        text = self.raw.decode("utf-8", "replace")
        try:
            data = json.loads(text)
            if isinstance(data, dict):
                self.form = data
                return
        except ValueError:
            pass
        if "=" in text:
            for k, v in parse_qs(text, keep_blank_values=True).items():
                self.form[k] = v[-1]

    def get(self, key, default=None):
        if key in self.form:
            return self.form[key]
        return self.params.get(key, default)

    def auth(self):
        return self.headers.get("Authorization", "") or ""


class Reply:
    def __init__(self, code=200, body=b"", ctype="application/json; charset=utf-8", headers=None):
        self.code = code
        self.body = body
        self.ctype = ctype
        self.headers = headers or {}


def js(data, code=200):
    return Reply(code, json.dumps(data, ensure_ascii=False).encode("utf-8"))


def text_reply(text, code=200, ctype="text/plain; charset=utf-8"):
    return Reply(code, text.encode("utf-8"), ctype)


class Api:
    """Every route: (host, method, path regex) -> function(request, match) -> Reply."""

    def __init__(self, state, dicts):
        self.s = state
        self.d = dicts
        self.routes = []
        self._register()

    def route(self, hosts, method, pattern, fn):
        for h in hosts.split():
            self.routes.append((h, method, re.compile("^" + pattern + "$"), fn))

    def dispatch(self, req):
        if req.path == "/stand-in/health":
            return text_reply("ok")
        path_ok = False
        for host, method, rx, fn in self.routes:
            if host != req.host:
                continue
            m = rx.match(req.path)
            if not m:
                continue
            path_ok = True
            if method != req.method and not (method == "ANY"):
                continue
            with self.s.lock:
                return fn(req, m)
        raise HttpError(405 if path_ok else 404, b"")

    # --- helpers ------------------------------------------------------------------------------------------------
    def viewer(self, req, key="token"):
        return self.s.user_by_token(req.get(key) or req.auth())

    def need_viewer(self, req, key="token"):
        user = self.viewer(req, key)
        if user is None:
            raise HttpError(401, b"")
        return user

    # ================================================================================================================
    def _register(self):
        S = "api.social.example"
        A = "api.dictionary.example"
        r = self.route
        # forum
        r(S, "GET", r"/api/social/get-category", self.get_category)
        r(S, "POST", r"/api/social/user-category", self.user_category)
        r(S, "POST", r"/api/social/get-post", lambda q, m: self.feed(q, "all"))
        r(S, "POST", r"/api/social/post-for-category", lambda q, m: self.feed(q, "category"))
        r(S, "GET", r"/api/social/posts/topics", lambda q, m: self.feed(q, "topics"))
        r(S, "POST", r"/api/social/posts/like", lambda q, m: self.feed(q, "liked"))
        r(S, "POST", r"/api/social/posts/choice", lambda q, m: self.feed(q, "choice"))
        r(S, "POST", r"/api/social/posts/comment", lambda q, m: self.feed(q, "commented"))
        r(S, "POST", r"/api/social/posts/like-and-comment", lambda q, m: self.feed(q, "interacted"))
        r(S, "POST", r"/api/social/post-no-answer", lambda q, m: self.feed(q, "no-answer"))
        r(S, "POST", r"/api/social/list-post-of-user", lambda q, m: self.feed(q, "of-user"))
        r(S, "POST", r"/api/social/post-for-user", lambda q, m: self.feed(q, "mine"))
        r(S, "GET", r"/api/social/latest-post", self.latest_post)
        r(S, "POST", r"/api/social/post-with-id", self.post_with_id)
        r(S, "POST", r"/api/social/comment-for-post", self.comment_for_post)
        r(S, "POST", r"/api/social/comment-with-paginate", self.comment_with_paginate)
        r(S, "POST", r"/api/social/all-comment-of-user", self.all_comment_of_user)
        r(S, "POST", r"/api/social/add-post", self.add_post)
        r(S, "POST", r"/api/social/edit-post", self.edit_post)
        r(S, "POST", r"/api/social/delete-post", self.delete_post)
        r(S, "POST", r"/api/social/add-comment", self.add_comment)
        r(S, "POST", r"/api/social/add-par-comment", self.add_par_comment)
        r(S, "POST", r"/api/social/edit-comment", lambda q, m: self.edit_comment(q, False))
        r(S, "POST", r"/api/social/edit-par-comment", lambda q, m: self.edit_comment(q, True))
        r(S, "POST", r"/api/social/delete-comment", lambda q, m: self.delete_comment(q, False))
        r(S, "POST", r"/api/social/delete-par-comment", lambda q, m: self.delete_comment(q, True))
        r(S, "POST", r"/api/social/like", lambda q, m: self.like(q, True))
        r(S, "POST", r"/api/social/unlike", lambda q, m: self.like(q, False))
        r(S, "POST", r"/api/social/follow", lambda q, m: self.follow(q, True))
        r(S, "POST", r"/api/social/unfollow", lambda q, m: self.follow(q, False))
        r(S, "POST", r"/api/social/report", self.report)
        r(S, "POST", r"/api/social/search-post", self.search_post)
        r(S, "POST", r"/api/social/get-notify", self.get_notify)
        r(S, "POST", r"/api/social/view-notify", self.view_notify)
        r(S, "GET", r"/api/social/rank/([^/]+)/([^/]+)", self.rank)
        # accounts and profile
        r(A, "POST", r"/api/login", self.login)
        r(A, "POST", r"/api/loginWith", self.login_with)
        r(A, "POST", r"/api/reset-password", self.reset_password)
        r(A, "POST", r"/api/register", self.register)
        r(A, "POST", r"/api/init-login", self.init_login)
        r(A, "POST", r"/api/get-profile", self.get_profile)
        r(A, "POST", r"/api/edit-profile-user-all", self.edit_profile)
        r(A, "POST", r"/api/get-history-action", self.history_action)
        r(A, "POST", r"/api/change-password", self.change_password)
        r(A, "POST", r"/api/change-username", self.change_username)
        r(A, "POST", r"/api/up-base64", self.upload_avatar)
        r(A, "POST", r"/api/logout", self.logout)
        r(A, "GET", r"/uploads/avatar/([A-Za-z0-9_.-]+)", self.avatar_file)
        r(A, "POST", r"/api/order-premium", self.order_premium)
        r(A, "POST", r"/api/get-order", self.get_order)
        # contributions (community meanings)
        r(A, "POST", r"/api/get-mean", self.get_mean)
        r(A, "POST", r"/api/add-mean", lambda q, m: self.save_mean(q, False))
        r(A, "POST", r"/api/update-mean", lambda q, m: self.save_mean(q, True))
        r(A, "POST", r"/api/delete-mean", self.delete_mean)
        r(A, "POST", r"/api/rate-mean", self.rate_mean)
        r(A, "POST", r"/api/get-contributes", self.get_contributes)
        r(A, "GET", r"/api/contribute-rank/(week|month|year)", self.contribute_rank)
        # news translations
        r(A, "POST", r"/ej/api/addnews", self.add_news_translation)
        r(A, "GET", r"/ej/api/news/([^/]+)/([^/]+)/([^/]+)", self.list_news_translations)
        r(A, "POST", r"/ej/api/ratting", self.rate_news_translation)
        r(A, "GET", r"/ej/api/gettrans/([^/]+)/([^/]+)", self.count_news_translations)
        # receipts and feedback
        r("api.service.example", "POST", r"/api/receipts/android-v2", self.verify_receipt)
        r("api.service.example", "POST", r"/api/users/feedback", self.feedback)
        # notebook sharing and word suggestions
        W = "api.wordbook.example"
        r(W, "POST", r"/api/category-share", self.category_share)
        r(W, "POST", r"/api/get-category-share", self.get_category_share)
        r(W, "POST", r"/api/add-word", self.add_word)
        # notebook sync
        N = "sync.notes.example"
        r(N, "GET", r"/sync/category/(\d+)/([0-9.]+)", lambda q, m: self.sync_pull(q, m, "category"))
        r(N, "POST", r"/sync/category/?", lambda q, m: self.sync_insert(q, "category"))
        r(N, "PUT", r"/sync/category/?", self.sync_update_categories)
        r(N, "DELETE", r"/sync/category/?", lambda q, m: self.sync_delete(q, "category"))
        r(N, "GET", r"/sync/note/(\d+)/([0-9.]+)", lambda q, m: self.sync_pull(q, m, "note"))
        r(N, "POST", r"/sync/note/?", lambda q, m: self.sync_insert(q, "note"))
        r(N, "DELETE", r"/sync/note/?", lambda q, m: self.sync_delete(q, "note"))
        # online dictionary, translation, grammar analysis, text recognition, images
        D = "dictionary.example"
        r(D, "GET", r"/api/search_ja/(.+)", self.search_ja)
        r(D, "ANY", r"/api/translate", self.translate)
        r(D, "ANY", r"/api/synsets", self.synsets)
        r(D, "POST", r"/api/grammar-analytics", self.grammar_analytics)
        r(D, "POST", r"/api/text-by-image", self.text_by_image)
        r(D, "GET", r"/api/link_img/([^/]+)/(\d+)/(\d+)", self.link_img)
        r(D, "GET", r"/images/([^/]+)/(\d+)\.png", self.word_picture)
        r(D, "GET", r"/audionews/(.+)", lambda q, m: self.media(m.group(1)))
        # app suggestions and ads settings
        V = "appvendor.example"
        r(V, "GET", r"/apps/dictapp/moreapp_android/([A-Za-z-]+)\.json", self.more_apps)
        r(V, "GET", r"/apps/dictapp/config_android\.json", self.ads_config)
        r(V, "GET", r"/apps/icons/(.+)", lambda q, m: self.media(m.group(1)))
        # dictionary download
        r("data.dictapp.example", "GET", r"/databases/([A-Za-z0-9_]+)\.db\.zip", self.database_zip)
        r("data.dictapp.example", "GET", r"/tessdata/([A-Za-z0-9_]+\.traineddata)", self.tessdata)
        # news
        r("news.example", "GET", r"/api/news/easy", lambda q, m: self.news_list(q, True))
        r("news.example", "GET", r"/api/news/difficult", lambda q, m: self.news_list(q, False))
        r("news.example", "GET", r"/api/news/([A-Za-z0-9_-]+)", self.news_content)
        r("news.example", "GET", r"/media/(.+)", lambda q, m: self.media(m.group(1)))
        # JLPT tests
        r("jlpt.example", "GET", r"/api/tests/(n[1-5])", self.jlpt_list)
        r("jlpt.example", "GET", r"/api/test/([A-Za-z0-9_-]+)", self.jlpt_test)
        r("jlpt.example", "GET", r"/api/upload/media/(.+)", lambda q, m: self.media(m.group(1)))
        # outside services
        r("dws2.voicetext.jp", "POST", r"/tomcat/servlet/vt", self.voice_request)
        r("dws2.voicetext.jp", "GET", r"/ASLCLCLVVS/JMEJSYGDCHMSMHSRKPJL/(.+)", self.voice_file)
        r("inputtools.google.com", "POST", r"/request", self.handwriting)
        r("ipinfo.io", "GET", r"/json", self.location)
        r("ipinfo.io", "GET", r"/([0-9a-fA-F.:]+)/json", self.location)
        r("pikasmart.com", "GET", r"/api/Songs/searchJapaneseVoice", self.search_songs)
        r("pikasmart.com", "GET", r"/api/SongSentences/getSentenceLyricVoice", self.lyrics)
        r("www.google.com", "GET", r"/search", self.image_search)
        for h in ("www3.nhk.or.jp", "nhks-vh.akamaihd.net", "nhkmovs-i.akamaihd.net"):
            r(h, "GET", r"/(.+)", lambda q, m: self.media(m.group(1)))

    # ================================================================================================================
    # forum

    def get_category(self, req, m):
        viewer = self.s.user_by_token(req.auth())
        return js([self.s.category_json(cid, viewer) for cid in sorted(self.s.categories)])

    def user_category(self, req, m):
        viewer = self.need_viewer(req)
        cid = as_int(req.get("category"))
        if cid not in self.s.categories:
            raise not_found()
        key = (viewer["id"], cid)
        if as_int(req.get("action"), 1) == -1:
            self.s.category_follows.pop(key, None)
        else:
            self.s.category_follows.setdefault(key, now_utc())
        return js("Success")

    def feed(self, req, kind):
        s = self.s
        viewer = self.s.user_by_token(req.get("token") or req.auth())
        language = req.get("language", req.get("lang"))
        posts = [p for p in s.posts.values() if not language or not p["language"] or p["language"] == language]
        posts.sort(key=lambda p: p["id"], reverse=True)
        extra = {}
        if kind == "category":
            cid = as_int(req.get("category"))
            posts = [p for p in posts if p["category"] == cid]
            order = as_int(req.get("type"), 1)
            if order == 2:
                posts.sort(key=lambda p: s.like_counts(1, p["id"])[0], reverse=True)
            elif order == 3:
                posts.sort(key=lambda p: s.total_comment(p["id"]), reverse=True)
            extra["category"] = s.category_json(cid, viewer, for_post=True)
        elif kind == "topics":
            if viewer is None:
                raise HttpError(401, b"")
            followed = {c for (u, c) in s.category_follows if u == viewer["id"]}
            posts = [p for p in posts if p["category"] in followed]
        elif kind == "liked":
            posts = [p for p in posts if s.like_counts(1, p["id"])[0] > 0]
            posts.sort(key=lambda p: s.like_counts(1, p["id"])[0], reverse=True)
        elif kind == "choice":
            posts = [p for p in posts if p["chosen"]]
        elif kind == "commented":
            posts = [p for p in posts if s.total_comment(p["id"]) > 0]
            posts.sort(key=lambda p: s.total_comment(p["id"]), reverse=True)
        elif kind == "interacted":
            if viewer is None:
                raise HttpError(401, b"")
            vid = viewer["id"]
            touched = {i for (u, k, i) in s.likes if u == vid and k == 1}
            touched |= {c["post_id"] for c in s.comments.values() if c["user_id"] == vid}
            touched |= {r["post_id"] for r in s.replies.values() if r["user_id"] == vid}
            posts = [p for p in posts if p["id"] in touched]
        elif kind == "no-answer":
            posts = [p for p in posts if s.total_comment(p["id"]) == 0]
        elif kind == "of-user":
            uid = as_int(req.get("user"))
            posts = [p for p in posts if p["user_id"] == uid]
        elif kind == "mine":
            if viewer is None:
                raise HttpError(401, b"")
            posts = [p for p in posts if p["user_id"] == viewer["id"]]
        page = page_of(posts, req.get("page"), req.get("limit"))
        data = {"total": len(posts), "posts": [s.post_json(p, viewer) for p in page]}
        data.update(extra)
        return js(data)

    def latest_post(self, req, m):
        viewer = self.s.user_by_token(req.auth())
        posts = sorted(self.s.posts.values(), key=lambda p: p["id"], reverse=True)[:10]
        return js([self.s.post_json(p, viewer) for p in posts])

    def post_with_id(self, req, m):
        viewer = self.viewer(req)
        post = self.s.posts.get(as_int(req.get("id")))
        if post is None:
            raise moved_nowhere()
        return js(self.s.post_json(post, viewer, with_comments=True))

    def comment_for_post(self, req, m):
        viewer = self.viewer(req)
        pid = as_int(req.get("id", req.get("postId")))
        if pid not in self.s.posts:
            raise moved_nowhere()
        comments = sorted(self.s.post_comments(pid), key=lambda c: c["id"])
        return js({"comments": [self.s.comment_json(c, viewer) for c in comments]})

    def comment_with_paginate(self, req, m):
        viewer = self.viewer(req)
        pid = as_int(req.get("id", req.get("postId")))
        comments = sorted((c for c in self.s.comments.values() if pid is None or c["post_id"] == pid),
                          key=lambda c: c["id"], reverse=True)
        page = page_of(comments, req.get("page"), req.get("limit"))
        return js({"comments": [self.s.comment_json(c, viewer) for c in page]})

    def all_comment_of_user(self, req, m):
        viewer = self.viewer(req)
        uid = as_int(req.get("userId"))
        if uid is None and viewer is not None:
            uid = viewer["id"]
        if uid is None or uid not in self.s.users:
            raise moved_nowhere()
        language = req.get("language")
        items = [(c["created"], c["id"], self.s.comment_json(c, viewer)) for c in self.s.comments.values()
                 if c["user_id"] == uid]
        items += [(r["created"], r["id"], self.s.reply_json(r, viewer)) for r in self.s.replies.values()
                  if r["user_id"] == uid]
        if language:
            items = [i for i in items if self.s.posts.get(i[2]["post_id"], {}).get("language") in ("", language)]
        items.sort(key=lambda i: (i[0], i[1]), reverse=True)
        return js({"comments": [i[2] for i in page_of(items, req.get("page"), req.get("limit"))]})

    @staticmethod
    def accepted(content):
        # the content filter: a post or comment with no text is rejected (status -2)
        return bool(strip_html(content)) or "<img" in (content or "")

    def add_post(self, req, m):
        viewer = self.need_viewer(req)
        content = req.get("post") or ""
        title = req.get("title") or ""
        cid = as_int(req.get("category"))
        if not self.accepted(content) or cid not in self.s.categories:
            return js({"status": -2, "title": title, "content": content})
        post = self.s.add_post(viewer, title, content, cid, req.get("language") or "")
        return js(self.s.post_json(post, viewer))

    def owned(self, table, req, viewer):
        item = table.get(as_int(req.get("id")))
        if item is None:
            raise moved_nowhere()
        if item["user_id"] != viewer["id"]:
            raise HttpError(403, b"")
        return item

    def edit_post(self, req, m):
        viewer = self.need_viewer(req)
        post = self.owned(self.s.posts, req, viewer)
        content = req.get("content")
        if content is not None and not self.accepted(content):
            data = self.s.post_json(post, viewer)
            data["status"] = -2
            return js(data)
        if content is not None:
            post["content"] = content
        if req.get("title") is not None:
            post["title"] = req.get("title")
        if as_int(req.get("category")) in self.s.categories:
            post["category"] = as_int(req.get("category"))
        return js(self.s.post_json(post, viewer))

    def delete_post(self, req, m):
        viewer = self.need_viewer(req)
        post = self.owned(self.s.posts, req, viewer)
        s = self.s
        for c in s.post_comments(post["id"]):
            self.remove_comment(c)
        for key in [k for k in s.likes if k[1] == 1 and k[2] == post["id"]]:
            del s.likes[key]
        for key in [k for k in s.post_follows if k[1] == post["id"]]:
            del s.post_follows[key]
        s.notifications = [n for n in s.notifications if n["post_or_user_id"] != post["id"]]
        del s.posts[post["id"]]
        return js("Success")

    def remove_comment(self, c):
        s = self.s
        for r in s.comment_replies(c["id"]):
            self.remove_reply(r)
        for key in [k for k in s.likes if k[1] == 2 and k[2] == c["id"]]:
            del s.likes[key]
        s.comments.pop(c["id"], None)

    def remove_reply(self, r):
        s = self.s
        for key in [k for k in s.likes if k[1] == 3 and k[2] == r["id"]]:
            del s.likes[key]
        s.replies.pop(r["id"], None)

    def add_comment(self, req, m):
        viewer = self.need_viewer(req)
        content = req.get("comment") or ""
        post = self.s.posts.get(as_int(req.get("postId")))
        if post is None:
            raise moved_nowhere()
        if not self.accepted(content):
            return js({"status": -2, "content": content, "post_id": post["id"]})
        cid = self.s.next_id("comment")
        c = {"id": cid, "post_id": post["id"], "user_id": viewer["id"], "content": content,
             "created": now_utc(), "status": 1}
        self.s.comments[cid] = c
        self.s.notify([post["user_id"]] + self.s.post_followers(post["id"]), viewer,
                      "<b>%s</b> commented on: %s" % (viewer["username"], post["title"] or strip_html(post["content"])[:40]),
                      post["id"])
        return js(self.s.comment_json(c, viewer))

    def add_par_comment(self, req, m):
        viewer = self.need_viewer(req)
        content = req.get("content") or ""
        parent = self.s.comments.get(as_int(req.get("commentId")))
        if parent is None:
            raise moved_nowhere()
        if not self.accepted(content):
            return js({"status": -2, "content": content, "comment_id": parent["id"]})
        rid = self.s.next_id("reply")
        r = {"id": rid, "comment_id": parent["id"], "post_id": parent["post_id"], "user_id": viewer["id"],
             "content": content, "created": now_utc(), "status": 1}
        self.s.replies[rid] = r
        post = self.s.posts[parent["post_id"]]
        self.s.notify([parent["user_id"]] + self.s.post_followers(post["id"]), viewer,
                      "<b>%s</b> replied in: %s" % (viewer["username"], post["title"] or strip_html(post["content"])[:40]),
                      post["id"])
        return js(self.s.reply_json(r, viewer))

    def edit_comment(self, req, is_reply):
        viewer = self.need_viewer(req)
        table = self.s.replies if is_reply else self.s.comments
        item = self.owned(table, req, viewer)
        content = req.get("content") or ""
        if not self.accepted(content):
            data = self.s.reply_json(item, viewer) if is_reply else self.s.comment_json(item, viewer)
            data["status"] = -2
            return js(data)
        item["content"] = content
        return js(self.s.reply_json(item, viewer) if is_reply else self.s.comment_json(item, viewer))

    def delete_comment(self, req, is_reply):
        viewer = self.need_viewer(req)
        table = self.s.replies if is_reply else self.s.comments
        item = self.owned(table, req, viewer)
        if is_reply:
            self.remove_reply(item)
        else:
            self.remove_comment(item)
        return js("Success")

    def item_post(self, kind, item_id):
        if kind == 1:
            return self.s.posts.get(item_id)
        table = self.s.comments if kind == 2 else self.s.replies
        item = table.get(item_id)
        return self.s.posts.get(item["post_id"]) if item else None

    def like(self, req, add):
        viewer = self.need_viewer(req)
        kind = as_int(req.get("type"), 1)
        item_id = as_int(req.get("id"))
        post = self.item_post(kind, item_id)
        if post is None:
            raise moved_nowhere()
        key = (viewer["id"], kind, item_id)
        if add:
            action = -1 if as_int(req.get("action"), 1) == -1 else 1
            self.s.likes[key] = (action, now_utc())
        else:
            self.s.likes.pop(key, None)
        return js(self.s.post_json(post, viewer))

    def follow(self, req, add):
        viewer = self.need_viewer(req)
        post = self.s.posts.get(as_int(req.get("followId")))
        if post is None:
            raise moved_nowhere()
        key = (viewer["id"], post["id"])
        if add:
            self.s.post_follows.setdefault(key, {"id": self.s.next_id("follow"), "user_id": viewer["id"],
                                                 "type": req.get("type") or "post", "follow_id": post["id"],
                                                 "status": 1, "created_at": fmt_time(now_utc())})
        else:
            self.s.post_follows.pop(key, None)
        return js(self.s.post_json(post, viewer))

    def report(self, req, m):
        viewer = self.need_viewer(req)
        kind = as_int(req.get("type"), 1)
        if self.item_post(kind, as_int(req.get("id"))) is None:
            raise moved_nowhere()
        self.s.reports.append({"user_id": viewer["id"], "type": kind, "id": as_int(req.get("id")),
                               "reason": req.get("reason") or "", "time": now_utc()})
        return js("Success")

    def search_post(self, req, m):
        key = (req.get("key") or "").strip().lower()
        language = req.get("language")
        posts = []
        if key:
            for p in sorted(self.s.posts.values(), key=lambda p: p["id"], reverse=True):
                if language and p["language"] and p["language"] != language:
                    continue
                if key in (p["title"] or "").lower() or key in strip_html(p["content"]).lower():
                    posts.append(p)
        page = page_of(posts, req.get("page"), req.get("limit"), 50)
        return js({"results": [{"id": p["id"], "content": p["content"]} for p in page]})

    def get_notify(self, req, m):
        viewer = self.need_viewer(req)
        mine = sorted((n for n in self.s.notifications if n["user_id"] == viewer["id"]),
                      key=lambda n: n["notify_id"], reverse=True)
        return js({"new": sum(1 for n in mine if not n["view"]),
                   "results": [{"created_at": fmt_time(n["created"]), "notify_id": n["notify_id"],
                                "content": n["content"], "type": n["type"],
                                "post_or_user_id": n["post_or_user_id"], "view": n["view"]} for n in mine]})

    def view_notify(self, req, m):
        viewer = self.need_viewer(req)
        nid = as_int(req.get("id"))
        for n in self.s.notifications:
            if n["user_id"] == viewer["id"] and n["notify_id"] == nid:
                n["view"] = True
                return js({"status": 200})
        raise moved_nowhere()

    def rank(self, req, m):
        period, language = m.group(1), unquote(m.group(2))
        days = {"week": 7, "month": 30}.get(period, 365)
        since = now_utc() - timedelta(days=days)
        s = self.s
        score = {}

        def in_lang(pid):
            p = s.posts.get(pid)
            return p is not None and (not p["language"] or p["language"] == language)

        for p in s.posts.values():
            if p["created"] >= since and in_lang(p["id"]):
                score[p["user_id"]] = score.get(p["user_id"], 0) + 3
        for c in list(s.comments.values()) + list(s.replies.values()):
            if c["created"] >= since and in_lang(c["post_id"]):
                score[c["user_id"]] = score.get(c["user_id"], 0) + 1
        for (uid, kind, item_id), (action, t) in s.likes.items():
            if action != 1 or t < since:
                continue
            item = s.posts.get(item_id) if kind == 1 else (s.comments if kind == 2 else s.replies).get(item_id)
            if item is None or not in_lang(item_id if kind == 1 else item["post_id"]) or item["user_id"] == uid:
                continue
            score[item["user_id"]] = score.get(item["user_id"], 0) + 1
        ranked = sorted(((v, uid) for uid, v in score.items() if v > 0 and uid in s.users), key=lambda x: (-x[0], x[1]))
        return js([{"user_id": uid, "username": s.users[uid]["username"], "image": s.users[uid]["image"],
                    "rank": v} for v, uid in ranked[:50]])

    # ================================================================================================================
    # accounts and profile

    def login(self, req, m):
        user = self.s.user_by_email(req.get("email"))
        if user is None:
            return js(self.s.account(None, 306))
        if user["password"] != (req.get("password") or ""):
            return js(self.s.account(None, 304))
        user["device"] = req.get("deviceId") or user["device"]
        return js(self.s.account(user))

    def login_with(self, req, m):
        provider = req.get("provider") or ""
        proof = req.get("idToken") or req.get("accessToken") or ""
        if provider not in ("google", "facebook") or not proof:
            return js(self.s.account(None, 304))
        key = hashlib.sha1(("%s:%s" % (provider, proof)).encode()).hexdigest()[:12]
        mail = "%s-%s@users.stand-in.example" % (provider, key)
        user = self.s.user_by_email(mail) or self.s.create_user(mail, secrets.token_hex(8), provider=provider)
        return js(self.s.account(user))

    def reset_password(self, req, m):
        user = self.s.user_by_email(req.get("email"))
        if user is None:
            return js(self.s.account(None, 304))
        self.s.password_resets.append({"user_id": user["id"], "time": now_utc()})
        return js({"status": 200, "result": None})

    def register(self, req, m):
        mail = (req.get("email") or "").strip()
        password = req.get("password") or ""
        if "@" not in mail or not password:
            return js(self.s.account(None, 306))
        if self.s.user_by_email(mail) is not None:
            return js(self.s.account(None, 304))
        user = self.s.create_user(mail, password)
        return js(self.s.account(user))

    def init_login(self, req, m):
        user = self.s.user_by_token(req.get("tokenId"))
        if user is None:
            return js(self.s.account(None, 306))
        user["device"] = req.get("deviceId") or user["device"]
        return js(self.s.account(user))

    def get_profile(self, req, m):
        viewer = self.s.user_by_token(req.get("tokenId"))
        user = self.s.users.get(as_int(req.get("userId"))) or viewer
        if user is None:
            return js({"status": 304, "result": None})
        total = dict(user["profile"])
        total["image"] = user["image"]
        return js({"status": 200, "result": {"total": total}})

    def edit_profile(self, req, m):
        user = self.s.user_by_token(req.get("tokenId"))
        if user is None:
            return js({"status": 306, "message": "Not logged in"})
        if as_int(req.get("profileId")) not in (None, user["profile"]["profileId"]):
            return js({"status": 304, "message": "Not your profile"})
        for key in ("name", "address", "phone", "email", "facebook", "job", "introduction", "birthday"):
            if req.get(key) is not None:
                user["profile"][key] = str(req.get(key))
        if as_int(req.get("sex")) is not None:
            user["profile"]["sex"] = as_int(req.get("sex"))
        return js({"status": 200, "message": "Success"})

    def history_action(self, req, m):
        user = self.s.users.get(as_int(req.get("userId"))) or self.s.user_by_token(req.get("tokenId"))
        if user is None:
            return js({"status": 304, "result": None})
        reports = sorted((c for c in self.s.contributions.values() if c["userId"] == user["id"]),
                         key=lambda c: c["reportId"], reverse=True)
        translations = [t for t in self.s.news_translations if t["username"] == user["username"]]
        return js({"status": 200, "result": {
            "translate": [{"sen_id": i + 1, "sentence": t["news_id"], "mean": t["content"],
                           "created_at": fmt_time(t["time"])} for i, t in enumerate(translations)],
            "report": [{"reportId": c["reportId"], "word": c["word"], "mean": c["mean"],
                        "created_at": fmt_time(c["time"]), "type_data": c["type_data"]}
                       for c in page_of(reports, req.get("page"), req.get("limit"))]}})

    def change_password(self, req, m):
        user = self.s.user_by_email(req.get("email"))
        if user is None or user["password"] != (req.get("passwordOld") or ""):
            return js({"status": 304})
        if not req.get("passwordNew"):
            return js({"status": 306})
        user["password"] = req.get("passwordNew")
        return js({"status": 200})

    def change_username(self, req, m):
        user = self.s.user_by_email(req.get("email"))
        name = (req.get("username") or "").strip()
        if user is None:
            return js(self.s.account(None, 306))
        if not name:
            return js(self.s.account(None, 304))
        user["username"] = name
        return js(self.s.account(user))

    def upload_avatar(self, req, m):
        user = self.s.user_by_token(req.get("tokenId"))
        if user is None:
            return js(self.s.account(None, 306))
        link = req.get("link") or ""
        try:
            data = base64.b64decode(link.split(",", 1)[1] if "," in link else link, validate=False)
        except (ValueError, TypeError):
            data = b""
        if not data:
            return js(self.s.account(None, 304))
        name = "%d-%s.jpg" % (user["id"], hashlib.sha1(data).hexdigest()[:10])
        self.s.avatars[name] = data
        user["image"] = "https://api.dictionary.example/uploads/avatar/" + name
        return js(self.s.account(user))

    def avatar_file(self, req, m):
        data = self.s.avatars.get(m.group(1))
        if data is None:
            raise not_found()
        return Reply(200, data, "image/jpeg")

    def logout(self, req, m):
        user = self.s.user_by_email(req.get("email"))
        return js(self.s.account(user, 200 if user else 306))

    def order_premium(self, req, m):
        # a bank transfer or cash-on-delivery order is recorded; it gives no premium until paid (never here)
        name, phone, mail = req.get("name") or "", req.get("phone") or "", req.get("email") or ""
        if req.get("method") not in ("cod", "banking") or not name or not phone:
            return js({"status": 304, "message": "Missing order details", "result": None})
        oid = self.s.next_id("order")
        order = {"id": oid, "name": name, "phone": phone, "email": mail, "address": req.get("address") or "",
                 "method": req.get("method"), "items": req.get("items"), "price": req.get("price"),
                 "device": req.get("device"), "time": now_utc(), "code": ""}
        self.s.orders.append(order)
        return js({"status": 200, "message": "Order received",
                   "result": {k: order[k] for k in ("id", "name", "phone", "email", "address")}})

    def get_order(self, req, m):
        # the order record with this id and e-mail; its code (the activation code) is given once it is paid
        order = next((o for o in self.s.orders if o["id"] == as_int(req.get("id")) and o["email"] == req.get("email")), None)
        if order is None:
            return js({"status": 304, "message": "No such order", "result": None})
        return js({"status": 200, "result": dict(order, time=fmt_time(order["time"]))})

    # ================================================================================================================
    # contributions

    def contribution_json(self, c, viewer_id=None):
        likes = [v for (u, rid), (v, _t) in self.s.contribution_rates.items() if rid == c["reportId"]]
        action = self.s.contribution_rates.get((viewer_id, c["reportId"]), (0, None))[0] if viewer_id else 0
        return {"action": action, "dict": c["dict"], "dislike": likes.count(-1), "id": c["reportId"],
                "like": likes.count(1), "mean": c["mean"], "reportId": c["reportId"], "status": 1, "type": 1,
                "type_data": c["type_data"], "userId": c["userId"], "username": c["username"], "word": c["word"],
                "wordId": str(c["wordId"])}

    def get_mean(self, req, m):
        viewer = self.s.user_by_token(req.get("token"))
        word_id, kind, dict_ = str(req.get("wordId")), req.get("type") or "word", req.get("dict") or ""
        found = [c for c in self.s.contributions.values()
                 if str(c["wordId"]) == word_id and c["type_data"] == kind and (not dict_ or c["dict"] == dict_)]
        found.sort(key=lambda c: (-self.contribution_json(c)["like"], c["reportId"]))
        return js({"status": 200, "result": [self.contribution_json(c, viewer and viewer["id"]) for c in found]})

    def save_mean(self, req, update):
        uid = as_int(req.get("userId"))
        user = self.s.users.get(uid)
        mean = (req.get("mean") or "").strip()
        if user is None or not mean:
            return js({"status": 304, "result": None})
        key = (uid, str(req.get("wordId")), req.get("type") or "word", req.get("dict") or "")
        existing = [c for c in self.s.contributions.values()
                    if (c["userId"], str(c["wordId"]), c["type_data"], c["dict"]) == key]
        if update and not existing:
            return js({"status": 304, "result": None})
        if existing:
            c = existing[0]
            c["mean"] = mean
        else:
            rid = self.s.next_id("contribution")
            c = {"reportId": rid, "userId": uid, "username": user["username"], "wordId": key[1],
                 "word": req.get("word") or "", "mean": mean, "type_data": key[2], "dict": key[3], "time": now_utc()}
            self.s.contributions[rid] = c
        return js({"status": 200, "result": self.contribution_json(c, uid)})

    def delete_mean(self, req, m):
        c = self.s.contributions.get(as_int(req.get("reportId")))
        if c is None or c["userId"] != as_int(req.get("userId")):
            return js({"status": 304})
        del self.s.contributions[c["reportId"]]
        for key in [k for k in self.s.contribution_rates if k[1] == c["reportId"]]:
            del self.s.contribution_rates[key]
        return js({"status": 200})

    def rate_mean(self, req, m):
        uid, rid = as_int(req.get("userId")), as_int(req.get("reportId"))
        if uid not in self.s.users or rid not in self.s.contributions:
            return js({"status": 304})
        value = {"like": 1, "dislike": -1}.get(req.get("type"))
        if value is None:
            return js({"status": 306})
        if self.s.contribution_rates.get((uid, rid), (0,))[0] == value:
            del self.s.contribution_rates[(uid, rid)]   # the same rate again takes it back
        else:
            self.s.contribution_rates[(uid, rid)] = (value, now_utc())
        return js({"status": 200, "result": self.contribution_json(self.s.contributions[rid], uid)})

    def get_contributes(self, req, m):
        dict_ = req.get("dict")
        items = [c for c in self.s.contributions.values()
                 if (c["dict"] == dict_ if dict_ else c["dict"] in ("javi", "vija", "javn3"))]
        items.sort(key=lambda c: c["reportId"], reverse=True)
        skip, take = max(as_int(req.get("skip"), 0), 0), as_int(req.get("take"), 24)
        return js({"status": 200, "count": len(items), "result": [
            {"center": None, "created_at": fmt_time(c["time"]), "dict": c["dict"], "mean": c["mean"],
             "type_data": c["type_data"], "userId": c["userId"], "username": c["username"], "word": c["word"],
             "wordId": str(c["wordId"])} for c in items[skip: skip + take]]})

    def contribute_rank(self, req, m):
        since = now_utc() - timedelta(days={"week": 7, "month": 30}.get(m.group(1), 365))
        score = {}
        for c in self.s.contributions.values():
            if c["time"] >= since:
                score[c["userId"]] = score.get(c["userId"], 0) + 1
        for (uid, rid), (v, t) in self.s.contribution_rates.items():
            c = self.s.contributions.get(rid)
            if c and v == 1 and t >= since and uid != c["userId"]:
                score[c["userId"]] = score.get(c["userId"], 0) + 1
        ranked = sorted(score.items(), key=lambda x: (-x[1], x[0]))
        return js({"status": 200, "rank": {"users": [{"username": self.s.users[u]["username"], "rank": v}
                                                     for u, v in ranked if u in self.s.users]}})

    # ================================================================================================================
    # news translations

    def add_news_translation(self, req, m):
        news_id, content = req.get("id") or "", (req.get("content") or "").strip()
        if news_id not in self.s.news or not content:
            return js({"status": 304}, 400)
        self.s.news_translations.append({"news_id": news_id, "uuid": req.get("uuid") or "",
                                         "username": req.get("username") or "", "content": content,
                                         "lang": req.get("contrycode") or "", "time": now_utc()})
        return js({"status": 200})

    def translation_votes(self, index):
        votes = [v for (dev, i), v in self.s.news_votes.items() if i == index]
        return votes.count(1), votes.count(2)

    def list_news_translations(self, req, m):
        news_id, lang, device = (unquote(g) for g in m.groups())
        data = []
        for i, t in enumerate(self.s.news_translations):
            if t["news_id"] == news_id and t["lang"] == lang:
                like, dislike = self.translation_votes(i)
                data.append({"news_id": news_id, "uuid": t["uuid"], "username": t["username"],
                             "content": t["content"], "news_like": like, "news_dislike": dislike,
                             "status": self.s.news_votes.get((device, i))})
        data.sort(key=lambda d: d["news_dislike"] - d["news_like"])
        return js({"data": data})

    def rate_news_translation(self, req, m):
        device, rate = req.get("uuid") or "", as_int(req.get("rate"), 0)
        news_id, author = req.get("news_id") or "", req.get("createid") or ""
        for i, t in enumerate(self.s.news_translations):
            if t["news_id"] == news_id and t["uuid"] == author:
                if rate in (1, -1):  # add a like (1) or a dislike (-1); 2 and -2 take them back
                    self.s.news_votes[(device, i)] = 1 if rate == 1 else 2
                else:
                    self.s.news_votes.pop((device, i), None)
                return js({"status": 200})
        return js({"status": 304}, 404)

    def count_news_translations(self, req, m):
        news_id, lang = (unquote(g) for g in m.groups())
        total = sum(1 for t in self.s.news_translations if t["news_id"] == news_id and t["lang"] == lang)
        return js({"data": {"total": total}})

    # ================================================================================================================
    # receipts and feedback

    def verify_receipt(self, req, m):
        receipt = req.get("receipt") or ""
        try:
            parsed = json.loads(receipt)
        except ValueError:
            parsed = {}
        if not isinstance(parsed, dict):
            parsed = {}
        user = self.s.user_by_token(req.auth())
        self.s.receipts.append({"user_id": user and user["id"], "receipt": receipt,
                                "signature": req.get("signature") or "", "device": req.get("device") or "",
                                "time": now_utc()})
        # No purchase can be verified here: every receipt is answered as not valid.
        data = {k: parsed.get(k) for k in ("packageName", "productId", "acknowledged", "purchaseTime",
                                           "purchaseToken", "purchaseState", "orderId")}
        data["signature"] = req.get("signature") or ""
        return js({"ok": False, "data": data})

    def feedback(self, req, m):
        content = req.get("content")
        if content is None or as_int(req.get("favorite")) is None:
            return js({"status": 304}, 400)
        self.s.feedback.append({"favorite": as_int(req.get("favorite")), "content": str(content), "time": now_utc()})
        return js({"status": 200})

    # ================================================================================================================
    # notebook sync and sharing

    def sync_user(self, req, uid):
        user = self.s.user_by_token(req.auth())
        if user is None:
            raise HttpError(401, b"")
        if uid is not None and uid != user["id"]:
            raise HttpError(403, b"")
        return user

    def sync_ts(self):
        ts = max(int(time.time()), self.s.last_sync_ts + 1)
        self.s.last_sync_ts = ts
        return ts

    def sync_pull(self, req, m, kind):
        user = self.sync_user(req, int(m.group(1)))
        since = float(m.group(2))
        table = self.s.sync_categories if kind == "category" else self.s.sync_notes
        rows = [r for r in table.values() if r["user_id"] == user["id"] and r["sync_timestamp"] > since]
        rows.sort(key=lambda r: r["id"])
        out = []
        for r in rows:
            row = {"id": r["id"], "sync_timestamp": r["sync_timestamp"], "create_timestamp": r["create_timestamp"],
                   "status": r["status"]}
            if kind == "category":
                row["name"] = r["name"]
            else:
                row.update({"category_id": r["category_id"], "word": r["word"], "mean": r["mean"], "type": r["type"]})
            out.append(row)
        return js(out)

    def sync_insert(self, req, kind):
        user = self.sync_user(req, as_int(req.get("user_id")))
        data = req.get("data")
        if not isinstance(data, list) or not data:
            return js({"status": 304}, 400)
        ts = self.sync_ts()
        first = self.s.next_id("sync-" + kind, len(data))
        for i, item in enumerate(data):
            row = {"id": first + i, "user_id": user["id"], "sync_timestamp": ts, "create_timestamp": ts, "status": 0}
            if kind == "category":
                row["name"] = str(item)
                self.s.sync_categories[row["id"]] = row
            else:
                item = list(item) + [""] * 4
                row.update({"word": str(item[0]), "mean": str(item[1]), "category_id": as_int(item[2], -1),
                            "type": str(item[3])})
                self.s.sync_notes[row["id"]] = row
        return js({"id": first, "sync_timestamp": ts})

    def sync_update_categories(self, req, m):
        user = self.sync_user(req, as_int(req.get("user_id")))
        data = req.get("data")
        if not isinstance(data, list):
            return js({"status": 304}, 400)
        ts = self.sync_ts()
        for item in data:
            if not isinstance(item, list) or len(item) < 2:
                continue
            row = self.s.sync_categories.get(as_int(item[0]))
            if row is not None and row["user_id"] == user["id"]:
                row["name"] = str(item[1])
                row["sync_timestamp"] = ts
        return js({"sync_timestamp": ts})

    def sync_delete(self, req, kind):
        uid = as_int(req.params.get("user_id"))
        user = self.sync_user(req, uid)
        ids = [as_int(i) for i in req.query.get("id", [])]
        table = self.s.sync_categories if kind == "category" else self.s.sync_notes
        ts = self.sync_ts()
        for i in ids:
            row = table.get(i)
            if row is not None and row["user_id"] == user["id"]:
                row["status"] = -1
                row["sync_timestamp"] = ts
        return js({"sync_timestamp": ts})

    def category_share(self, req, m):
        user = self.need_viewer(req)
        row = self.s.sync_categories.get(as_int(req.get("category")))
        if row is None or row["user_id"] != user["id"] or row["status"] != 0:
            raise not_found()
        if not row.get("share_hash"):
            row["share_hash"] = secrets.token_hex(4)
            self.s.shares[row["share_hash"]] = row["id"]
        row["shared"] = 1 if as_int(req.get("status"), 1) == 1 else 0
        return js({"shareHash": row["share_hash"], "status": row["shared"]})

    def get_category_share(self, req, m):
        code = (req.get("shareHash") or "").strip()
        row = self.s.sync_categories.get(self.s.shares.get(code))
        if row is None or row.get("shared") != 1 or row["status"] != 0:
            return js({"status": 404, "message": "No shared notebook with this code", "shareHash": code})
        notes = sorted((n for n in self.s.sync_notes.values() if n["category_id"] == row["id"] and n["status"] == 0),
                       key=lambda n: n["id"])
        page = max(as_int(req.get("page"), 1) or 1, 1)
        part = notes[(page - 1) * 50: page * 50]
        return js({"status": 200, "message": "", "categoryName": row["name"], "shareHash": code, "page": page,
                   "isMore": len(notes) > page * 50,
                   "notes": [{"idx": str(n["id"]), "noteName": n["word"], "noteMean": n["mean"], "type": n["type"]}
                             for n in part]})

    def add_word(self, req, m):
        word, mean = (req.get("word") or "").strip(), (req.get("mean") or "").strip()
        if not word or not mean:
            return js({"status": 304}, 400)
        self.s.word_suggestions.append({k: req.get(k) for k in ("userId", "username", "word", "mean", "phonetic",
                                                                "example", "example_mean", "dict")})
        return js({"status": 200})

    # ================================================================================================================
    # dictionary, translation, grammar, recognition

    def search_ja(self, req, m):
        query = unquote(m.group(1)).strip()
        data = []
        for name in self.d.names():
            tables = self.d.tables(name) or {}
            for word, (phonetic, mean, kind, _syn) in tables.get("javi", {}).items():
                if query and (word.startswith(query) or phonetic.startswith(query)):
                    if any(d["word"] == word for d in data):
                        continue
                    data.append({"_id": "%s-%s" % (name, word), "word": word, "phonetic": phonetic,
                                 "means": "%s【%s】%s" % (phonetic, word, "（%s）" % kind if kind else "")})
        data.sort(key=lambda d: (d["word"] != query, len(d["word"])))
        return js({"status": 200, "found": bool(data), "data": data[:20]})

    def from_japanese(self, name, text):
        """Japanese text word by word through the dictionary `name`: (meanings, reading)."""
        tables = self.d.tables(name) if name else None
        words = tables["javi"] if tables else {}
        out, reading, i = [], [], 0
        longest = max((len(w) for w in words), default=1)
        while i < len(text):
            for n in range(min(longest, len(text) - i), 0, -1):
                piece = text[i:i + n]
                if piece in words:
                    out.append(words[piece][1] or piece)
                    reading.append(words[piece][0] or piece)
                    i += n
                    break
            else:
                ch = text[i]
                if not ch.isspace() and not re.match(r"[\u3040-\u309f]", ch):
                    out.append(ch)
                reading.append(ch)
                i += 1
        return " ".join(o for o in out if o.strip()), "".join(reading)

    def word_by_word(self, src, to, text):
        """Translation computed word by word from the sample dictionaries: (translation, transliteration)."""
        if src == to:
            return text, ""
        if src == "ja":
            return self.from_japanese(self.d.for_language(to), text)
        if to == "ja":
            name = self.d.for_language(src)
            tables = self.d.tables(name) if name else None
            words = tables["vija"] if tables else {}
            tokens = re.findall(r"\w+|[^\w\s]", text.lower())
            out, i = [], 0
            while i < len(tokens):
                for n in range(min(5, len(tokens) - i), 0, -1):
                    piece = " ".join(tokens[i:i + n])
                    if piece in words:
                        out.append(words[piece])
                        i += n
                        break
                else:
                    out.append(tokens[i])
                    i += 1
            return "".join(out), ""
        middle, _ = self.word_by_word(src, "ja", text)
        return self.word_by_word("ja", to, middle)

    def translate(self, req, m):
        src, to = req.get("from") or req.get("sl") or "ja", req.get("to") or req.get("tl") or "en"
        text = req.get("text") or req.get("q") or ""
        trans, translit = self.word_by_word(src, to, text)
        return js({"sentences": [{"trans": trans, "orig": text, "src_translit": translit}]})

    def synsets(self, req, m):
        src, to = req.get("from") or "ja", req.get("to") or "en"
        word = req.get("word") or req.get("text") or ""
        name = self.d.for_language(to if src == "ja" else src) or self.d.any_name()
        tables = self.d.tables(name) if name else None
        if not tables or word not in tables["javi"]:
            return js([])
        phonetic, mean, kind, syn = tables["javi"][word]
        synonyms = []
        try:
            listed = json.loads(syn) if syn else None
            if isinstance(listed, list):
                synonyms = [str(x) for x in listed]
        except ValueError:
            pass
        if not synonyms:
            synonyms = [w for w, v in tables["javi"].items() if w != word and mean and v[1] == mean]
        return js([{"pos": kind, "base_form": word, "entry": [{"synonym": synonyms}]}] if synonyms else [])

    def grammar_analytics(self, req, m):
        text = req.get("text") or ""
        name = self.d.for_language(req.get("lang")) or self.d.any_name()
        tables = self.d.tables(name) if name else None
        found = []
        for gid, struct_, detail, level in (tables or {}).get("grammar", []):
            cores = [c for c in re.split(r"[・/／、,]", re.sub(r"[～〜~\s]", "", struct_)) if c]
            if not cores or not any(c in text for c in cores):
                continue
            meaning = ""
            try:
                parsed = json.loads(detail) if detail else None
                if isinstance(parsed, list) and parsed and isinstance(parsed[0], dict):
                    meaning = parsed[0].get("mean") or ""
            except ValueError:
                meaning = str(detail or "")
            found.append([{"category": "", "id": str(gid), "lang": [name], "level": level, "mobileId": as_int(gid),
                           "old_sentence": text, "reviewed": True,
                           "title": "%s=>%s" % (struct_, meaning) if meaning else struct_,
                           "updated_at": fmt_time(now_utc()),
                           "usages": [{"examples": [], "explain": "", "mean": meaning, "note": "", "synopsis": ""}]}])
        return js({"status": 200, "grammars": found})

    def text_by_image(self, req, m):
        # The picture ({"image": base64 JPEG}) is read by Tesseract (the tesseract program, Japanese, sparse text);
        # each line's text is cut into the dictionaries' words (longest first; other characters of one Tesseract
        # word stay together), and each piece gets the box of its characters: [top left, top right, bottom right,
        # bottom left] in the picture's pixels.
        try:
            image = base64.b64decode(req.get("image") or "")
        except ValueError:
            raise HttpError(400, b"")
        with tempfile.NamedTemporaryFile(suffix=".jpg") as f:
            f.write(image)
            f.flush()
            # one thread: Tesseract's OpenMP threads wait for one another tens of times longer on a busy machine
            tsv = subprocess.run(["tesseract", f.name, "stdout", "-l", "jpn", "--psm", "11", "tsv"], capture_output=True,
                                 timeout=120, env=dict(os.environ, OMP_THREAD_LIMIT="1")).stdout.decode("utf-8", "replace")
        lines = {}  # (page, block, paragraph, line) -> [(character, box, number of its Tesseract word)]
        for number, row in enumerate(tsv.splitlines()[1:]):
            cols = row.split("\t")
            if len(cols) < 12 or cols[0] != "5" or not cols[11].strip():
                continue
            left, top, width, height = (int(c) for c in cols[6:10])
            text = cols[11].strip()
            lines.setdefault(tuple(cols[1:5]), []).extend(
                (ch, (left + width * i // len(text), top, left + width * (i + 1) // len(text), top + height), number)
                for i, ch in enumerate(text))
        words = self.dictionary_words()

        def word_at(chars, i):
            text = "".join(c[0] for c in chars[i:i + max(map(len, words), default=1)])
            return next((n for n in range(len(text), 0, -1) if text[:n] in words), 0)

        found = []
        for chars in lines.values():
            i = 0
            while i < len(chars):
                n = word_at(chars, i)
                if n == 0:
                    n = 1
                    while i + n < len(chars) and chars[i + n][2] == chars[i][2] and word_at(chars, i + n) == 0:
                        n += 1
                piece = chars[i:i + n]
                x0, y0 = min(c[1][0] for c in piece), min(c[1][1] for c in piece)
                x1, y1 = max(c[1][2] for c in piece), max(c[1][3] for c in piece)
                found.append({"description": "".join(c[0] for c in piece), "boundingPoly": {"vertices": [
                    {"x": x0, "y": y0}, {"x": x1, "y": y0}, {"x": x1, "y": y1}, {"x": x0, "y": y1}]}})
                i += n
        return js(found)

    def dictionary_words(self):
        """Every word of the sample dictionaries."""
        words = set()
        for name in self.d.names():
            words.update((self.d.tables(name) or {}).get("javi") or {})
        return words

    def word_pictures(self, word):
        """The pictures kept for a word of the sample dictionaries (three, as plain images), by URL."""
        if word not in self.dictionary_words():
            return []
        return ["https://dictionary.example/images/%s/%d.png" % (quote(word), i) for i in range(1, 4)]

    def word_picture(self, req, m):
        word, number = unquote(m.group(1)), int(m.group(2))
        if not self.word_pictures(word) or not 1 <= number <= 3:
            raise not_found()
        digest = hashlib.sha1(("%s/%d" % (word, number)).encode("utf-8")).digest()
        return Reply(200, one_pixel_png(tuple(digest[:3])), "image/png")

    def link_img(self, req, m):
        word, limit, skip = unquote(m.group(1)), int(m.group(2)), int(m.group(3))
        pictures = self.word_pictures(word)
        return js({"status": 200, "data": {"word": word, "total_img": len(pictures),
                                           "list_img": pictures[skip:skip + limit]}})

    def image_search(self, req, m):
        q = req.params.get("q", "")
        found = "".join("<img height=\"100\" width=\"100\" style=\"display:inline\" src=\"%s\">" % url
                        for url in self.word_pictures(q.strip()))
        return text_reply("<html><head><title>%s</title></head><body><div id=\"search\">%s</div></body></html>"
                          % (re.sub(r"[<>&\"]", "", q), found or "No images."), ctype="text/html; charset=utf-8")

    def tessdata(self, req, m):
        # the recognition data for the app's engine mode (legacy and LSTM), by file name, from --dir's tessdata folder
        # (standin.sh puts there the npm registry's @tesseract.js-data/jpn)
        path = os.path.join(os.path.dirname(self.d.work_dir), "tessdata", m.group(1))
        if not os.path.isfile(path):
            raise not_found()
        with open(path, "rb") as f:
            return Reply(200, f.read(), "application/octet-stream")

    def media(self, path):
        ctype, body = media_answer(path)
        return Reply(200, body, ctype)

    # ================================================================================================================
    # app suggestions, ads settings, dictionary download

    def more_apps(self, req, m):
        lang = m.group(1).lower()
        known = {"vi", "id", "ko", "ja", "fil", "zh-cn", "zh-tw", "en"}
        if lang not in known:
            raise not_found()
        return js(self.s.apps.get(lang, self.s.apps["en"]))

    def ads_config(self, req, m):
        return js({"isInReview": False, "isSurvey": False, "limitImage": 3, "regexLinkImage": "\"ou\":\"(.*?)\"",
                   "ads": {"name": self.s.apps["en"][0]["title"], "package": "com.example.kanji",
                           "title": self.s.apps["en"][0]["title"], "icon": self.s.apps["en"][0]["image"]},
                   "iap": {"message": "", "config": {"isOrderCoupleFamily": False}},
                   "adsid": {"android": {"banner": "", "interstitial": "", "inline_search": "", "rewarded": "",
                                         "native_medium": "", "native_small": ""}},
                   "adsProb": {"loop": False, "banner": 1.0, "interstitial": 1.0, "native": 1.0,
                               "adpress": 14400000, "intervalAdsInter": 300000, "firstInters": 0.9}})

    def database_zip(self, req, m):
        return Reply(200, self.d.zipped(m.group(1)), "application/zip")

    # ================================================================================================================
    # news

    def news_list(self, req, easy):
        items = sorted((n for n in self.s.news.values() if n["easy"] == easy), key=lambda n: n["time"], reverse=True)
        page = page_of(items, req.get("page"), req.get("limit"), 10)
        results = []
        for n in page:
            key = fmt_time(n["time"]) if easy else int(n["time"].timestamp() * 1000)
            results.append({"id": n["id"], "key": key,
                            "value": {"title": n["title"], "image": "https://news.example/media/%s.jpg" % n["id"],
                                      "desc": n["text"][:30]}})
        return js({"status": 200, "total": len(items), "results": results})

    def news_content(self, req, m):
        n = self.s.news.get(m.group(1))
        if n is None:
            raise not_found()
        if n["easy"]:
            pub = fmt_time(n["time"])
        else:
            t = n["time"] + timedelta(hours=9)
            hour = t.hour % 12 or 12
            pub = "%d/%d/%d %d:%02d:%02d %s +09:00" % (t.month, t.day, t.year, hour, t.minute, t.second,
                                                       "AM" if t.hour < 12 else "PM")
        return js({"result": {"title": n["title"], "pubDate": pub, "link": "https://news.example/news/" + n["id"],
                              "nameLink": "news.example",
                              "content": {"textbody": n["text"], "textmore": "",
                                          "image": "https://news.example/media/%s.jpg" % n["id"], "video": "",
                                          "audio": "http://dictionary.example/audionews/%s.mp3" % n["id"]}}})

    # ================================================================================================================
    # JLPT tests

    def jlpt_list(self, req, m):
        tests = [{"_id": t["_id"], "level": t["level"]} for t in self.s.tests.values() if t["level"] == m.group(1)]
        return js({"data": tests, "total": len(tests)})

    def jlpt_test(self, req, m):
        t = self.s.tests.get(m.group(1))
        if t is None:
            raise not_found()
        name = self.d.any_name()
        words = list(((self.d.tables(name) or {}).get("javi") or {}).items()) if name else []
        questions = []
        for i, (word, (phonetic, mean, _k, _s)) in enumerate(words[:4]):
            others = [v[0] for w, v in words if w != word][:3]
            answers = sorted(set([phonetic] + others))
            questions.append({"question": "「%s」の読み方は？" % word, "answers": answers,
                              "correctAnswer": answers.index(phonetic), "explanation": "%s: %s" % (word, mean)})
        listening = [{"question": "音声を聞いて答えてください。", "answers": ["1", "2", "3", "4"], "correctAnswer": 0,
                      "explanation": ""}]
        return js({"_id": t["_id"], "name": t["name"],
                   "meta": {"time": 10, "pass_score": max(1, len(questions) // 2 + 1), "level": t["level"],
                            "parts": [{"jp_name": "文字・語彙", "min_score": 0, "max_score": len(questions)},
                                      {"jp_name": "聴解", "min_score": 0, "max_score": 1}]},
                   "parts": [{"questions": questions, "audioUrl": None, "audioName": None},
                             {"questions": listening,
                              "audioUrl": "http://jlpt.example/api/upload/media/%s-listening.mp3" % t["_id"],
                              "audioName": "%s-listening.mp3" % t["_id"]}]})

    # ================================================================================================================
    # outside services

    def voice_request(self, req, m):
        text = req.get("text") or ""
        if not text.strip():
            return text_reply("error=empty text", 400)
        key = "|".join(str(req.get(k) or "") for k in ("text", "talkID", "volume", "speed", "pitch"))
        name = hashlib.sha1(key.encode("utf-8")).hexdigest()[:20] + ".mp3"
        speed = max(as_int(req.get("speed"), 100) or 100, 20)
        self.s.voices[name] = min(max(0.15 * len(text) * 100.0 / speed, 0.5), 20.0)
        return text_reply("comp=" + name)

    def voice_file(self, req, m):
        seconds = self.s.voices.get(m.group(1))
        if seconds is None:
            raise not_found()
        return Reply(200, silent_mp3(seconds), "audio/mpeg")

    @staticmethod
    def stroke_ends(path_data):
        """The start and end point (x0, y0, x1, y1) of SVG path data, absolute and relative commands; None if empty."""
        sizes = {"M": 2, "L": 2, "T": 2, "H": 1, "V": 1, "S": 4, "Q": 4, "C": 6, "A": 7, "Z": 0}
        x = y = start_x = start_y = 0.0
        first = None
        for cmd, args in re.findall(r"([A-Za-z])([^A-Za-z]*)", path_data or ""):
            kind, rel = cmd.upper(), cmd.islower()
            if kind not in sizes:
                return None
            p = [float(v) for v in re.findall(r"[-+]?(?:\d*\.\d+|\d+\.?)(?:[eE][-+]?\d+)?", args)]
            if kind == "Z":
                x, y = start_x, start_y
                continue
            n = sizes[kind]
            for i in range(0, len(p) - n + 1, n):
                if kind == "H":
                    x = x + p[i] if rel else p[i]
                elif kind == "V":
                    y = y + p[i] if rel else p[i]
                else:
                    x, y = (x + p[i + n - 2], y + p[i + n - 1]) if rel else (p[i + n - 2], p[i + n - 1])
                if kind == "M" and i == 0:
                    start_x, start_y = x, y
                if first is None:
                    first = (x, y)
        return None if first is None else (first[0], first[1], x, y)

    def kanji_strokes(self):
        """{kanji: [(x0, y0, x1, y1) per stroke in stroke order, in the unit box]} from the dictionaries' kanji.img
        (stroke-order SVG drawn in a 109 x 109 box, one element with a "d" attribute per stroke)."""
        found = {}
        for name in self.d.names():
            entry = self.d.build(name)
            con = sqlite3.connect(entry[1])
            try:
                rows = con.execute("SELECT kanji, img FROM kanji WHERE img IS NOT NULL AND img != ''").fetchall()
            except sqlite3.Error:
                rows = []
            finally:
                con.close()
            for kanji, img in rows:
                if not kanji or kanji in found:
                    continue
                ends = [self.stroke_ends(d) for d in re.findall(r"\sd=\"([^\"]*)\"", img)]
                if ends and None not in ends:
                    found[kanji] = [tuple(v / 109.0 for v in e) for e in ends]
        return found

    def handwriting(self, req, m):
        # Each request's ink ([[xs], [ys], [times]] per stroke) is matched with the kanji that have as many strokes,
        # stroke by stroke in order: the start and end point of each, scaled by the larger side of the writing area
        # (the kanji's by its 109 box); the kanji whose points lie closest come first.
        kanji = self.kanji_strokes()
        answers = []
        for i, r in enumerate(req.get("requests") or [{}]):
            guide = r.get("writing_guide") or {}
            scale = float(max(guide.get("writing_area_width") or 1, guide.get("writing_area_height") or 1, 1))
            drawn = [(s[0][0] / scale, s[1][0] / scale, s[0][-1] / scale, s[1][-1] / scale)
                     for s in r.get("ink") or [] if len(s) >= 2 and s[0] and s[1]]
            ranked = sorted((sum(math.hypot(a[0] - b[0], a[1] - b[1]) + math.hypot(a[2] - b[2], a[3] - b[3])
                                 for a, b in zip(strokes, drawn)), k)
                            for k, strokes in kanji.items() if drawn and len(strokes) == len(drawn))
            candidates = [k for _, k in ranked][:int(r.get("max_num_results") or 10)]
            answers.append(["%08x" % (zlib.crc32(req.raw + bytes([i])) & 0xffffffff), candidates, [],
                            {"is_html_escaped": False}])
        return Reply(200, json.dumps(["SUCCESS", answers], ensure_ascii=False).encode(),
                     "application/json; charset=utf-8")

    def location(self, req, m):
        ip = m.group(1) if m.groups() else req.client
        city, country = ("", "")
        for prefix in sorted(self.s.locations, key=len, reverse=True):
            if ip.startswith(prefix):
                city, country = self.s.locations[prefix]
                break
        return js({"ip": ip, "city": city, "country": country})

    def search_songs(self, req, m):
        keyword = (req.params.get("keyword") or "").strip()
        limit, skip = as_int(req.params.get("limit"), 10), as_int(req.params.get("skip"), 0)
        songs = [s for s in self.s.songs.values()
                 if keyword and (keyword in s["name"] or any(keyword in line for line in s["lines"]))]
        part = songs[skip: skip + limit]
        if not part:
            return js({"Song": [], "Err": {"message": "No song found"}})
        return js({"Song": [{"id": s["id"], "name": s["name"], "url": s["url"],
                             "thumbnail": "https://appvendor.example/apps/icons/song-%d.png" % s["id"],
                             "video_length": "00:%02d" % (len(s["lines"]) * 5), "level_id": s["level_id"]}
                            for s in part], "Err": None})

    def lyrics(self, req, m):
        song = self.s.songs.get(as_int(req.params.get("song_id")))
        if song is None:
            return js({"Data": []})
        lang = req.params.get("language_code") or "en"
        name = self.d.for_language({"vn": "vi"}.get(lang, lang)) or self.d.any_name()
        words = ((self.d.tables(name) or {}).get("javi") or {}) if name else {}
        data = []
        for i, line in enumerate(song["lines"]):
            listword = [{"level_id": song["level_id"], "song_sentence_id": i + 1, "word_id": j + 1,
                         "component_value": w, "meaning": v[1]} for j, (w, v) in enumerate(words.items()) if w in line]
            reading = self.from_japanese(name, line)[1]
            data.append({"id": i + 1, "start_time": "00:00:%02d" % (i * 5), "end_time": "00:00:%02d" % (i * 5 + 5),
                         "song_id": song["id"], "song_period_id": 1, "sentence_value": line,
                         "sentence_hira": reading, "sentence_ro": "", "listword": listword})
        return js({"Data": data})


# ---------------------------------------------------------------------------------------------------------------
# HTTP plumbing

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandIn/1.0"
    api = None

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def handle_any(self):
        length = as_int(self.headers.get("Content-Length"), 0) or 0
        body = self.rfile.read(length) if length > 0 else b""
        host = (self.headers.get("Host") or "").split(":")[0].strip().lower()
        # http.server reads the request line as latin-1; raw UTF-8 in it is turned back into text
        parts = urlsplit(self.path.encode("latin-1", "replace").decode("utf-8", "replace"))
        query = parse_qs(parts.query, keep_blank_values=True)
        path = re.sub(r"/{2,}", "/", parts.path)
        try:
            req = Request(self, host, self.command, path, query, body, self.headers, self.client_address[0])
            reply = self.api.dispatch(req)
        except HttpError as e:
            reply = Reply(e.code, e.body, "text/plain; charset=utf-8", e.headers)
        except Exception as e:  # a bug in a handler must not kill the server
            import traceback
            traceback.print_exc()
            reply = Reply(500, ("error: %s" % e).encode(), "text/plain; charset=utf-8")
        self.send_response(reply.code)
        self.send_header("Content-Type", reply.ctype)
        self.send_header("Content-Length", str(len(reply.body)))
        for k, v in reply.headers.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(reply.body)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = handle_any


class PlainServer(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def handle_error(self, request, client_address):
        exc = sys.exc_info()[1]
        if isinstance(exc, (ConnectionError, ssl.SSLError, socket.timeout, OSError)):
            return
        super().handle_error(request, client_address)


class TlsServer(PlainServer):
    context = None

    def finish_request(self, request, client_address):
        # the handshake runs in the request's own thread, so a slow client cannot hold up the others
        request.settimeout(30)
        tls = self.context.wrap_socket(request, server_side=True)
        super().finish_request(tls, client_address)


def make_certificate(out_dir):
    key, cert = os.path.join(out_dir, "key.pem"), os.path.join(out_dir, "cert.pem")
    store = os.path.join(out_dir, "truststore.p12")
    for f in (key, cert, store):
        if os.path.exists(f):
            os.remove(f)
    san = ",".join("DNS:" + h for h in HOSTS + ["localhost"]) + ",IP:127.0.0.1"
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                    "-days", "3650", "-subj", "/CN=stand-in server", "-addext", "subjectAltName=" + san,
                    "-addext", "basicConstraints=critical,CA:FALSE"],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    keytool = shutil.which("keytool")
    if os.environ.get("JAVA_HOME") and os.path.exists(os.path.join(os.environ["JAVA_HOME"], "bin", "keytool")):
        keytool = os.path.join(os.environ["JAVA_HOME"], "bin", "keytool")
    if keytool is None:
        raise SystemExit("keytool not found (a JDK is needed to write the trust store)")
    subprocess.run([keytool, "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert, "-keystore", store,
                    "-storetype", "PKCS12", "-storepass", TRUSTSTORE_PASSWORD],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return key, cert


def write_hosts(out_dir, bind):
    with open(os.path.join(out_dir, "hosts"), "w") as f:
        f.write("127.0.0.1 localhost\n")
        for h in HOSTS:
            f.write("%s %s\n" % (bind, h))


def watch_parent(pid, servers):
    while True:
        time.sleep(1)
        try:
            os.kill(pid, 0)
        except ProcessLookupError:
            break
        except PermissionError:
            pass
    for s in servers:
        threading.Thread(target=s.shutdown, daemon=True).start()


def main():
    ap = argparse.ArgumentParser(description="Stand-in for every server the app calls (see the top of this file).")
    ap.add_argument("--dir", required=True, help="folder for the certificate, trust store, hosts file and databases")
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--dictionary", default=DEFAULT_DICTIONARY_DIR, help="folder of the dictionaries' SQL")
    ap.add_argument("--parent-pid", type=int, default=0, help="stop when this process is gone")
    args = ap.parse_args()

    os.makedirs(args.dir, exist_ok=True)
    key, cert = make_certificate(args.dir)
    write_hosts(args.dir, args.bind)

    dicts = Dictionaries(args.dictionary, args.dir)
    Handler.api = Api(State(dicts), dicts)

    plain = PlainServer((args.bind, args.http_port), Handler)
    tls = TlsServer((args.bind, args.https_port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    tls.context = ctx
    servers = [plain, tls]
    threads = [threading.Thread(target=s.serve_forever, daemon=True) for s in servers]
    for t in threads:
        t.start()
    if args.parent_pid:
        threading.Thread(target=watch_parent, args=(args.parent_pid, servers), daemon=True).start()
    sys.stderr.write("stand-in server: http %d, https %d on %s; files in %s\n"
                     % (args.http_port, args.https_port, args.bind, args.dir))
    sys.stderr.flush()
    try:
        for t in threads:
            while t.is_alive():
                t.join(0.5)
    except KeyboardInterrupt:
        pass
    finally:
        for s in servers:
            s.server_close()


if __name__ == "__main__":
    main()
